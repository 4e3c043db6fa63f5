package com.vallelia.pi2odata.entitytypes

import com.google.gson.annotations.SerializedName as yp

/**
 * Every property defaults to null, so an instance can be created without arguments; unset values
 * remain null.
 */
data class FetchPostImportToReturn(
    @yp("Errmsg")
    var errmsg: String? = null,
    @yp("Gjahr")
    var gjahr: String? = null,
    @yp("Iblnr")
    var iblnr: String? = null,
    @yp("Id")
    var id: String? = null,
    @yp("Linno")
    var linno: String? = null,
    @yp("__metadata")
    var metadata: Metadata? = null,
    @yp("Number")
    var number: String? = null,
    @yp("Type")
    var type: String? = null
) {
    data class Metadata(
        @yp("id")
        var id: String? = null,
        @yp("type")
        var type: String? = null,
        @yp("uri")
        var uri: String? = null
    )
}
