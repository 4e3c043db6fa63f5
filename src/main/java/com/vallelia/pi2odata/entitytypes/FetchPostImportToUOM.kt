package com.vallelia.pi2odata.entitytypes

import com.google.gson.annotations.SerializedName as yp

/**
 * Properties default to null, so construction needs no arguments; equals compares every field,
 * metadata included.
 */
data class FetchPostImportToUOM(
    @yp("Buom")
    var buom: String? = null,
    @yp("Isocode")
    var isocode: String? = null,
    @yp("Lgort")
    var lgort: String? = null,
    @yp("Mandt")
    var mandt: String? = null,
    @yp("Matnr")
    var matnr: String? = null,
    @yp("Meinh")
    var meinh: String? = null,
    @yp("__metadata")
    var metadata: Metadata? = null,
    @yp("Mseh3")
    var mseh3: String? = null,
    @yp("Msehl")
    var msehl: String? = null,
    @yp("Umren")
    var umren: String? = null,
    @yp("Umrez")
    var umrez: String? = null,
    @yp("Werks")
    var werks: String? = null
) {
    /**
     * Distinct type from FetchPostImportToReturn.Metadata despite identical fields.
     */
    data class Metadata(
        @yp("id")
        var id: String? = null,
        @yp("type")
        var type: String? = null,
        @yp("uri")
        var uri: String? = null
    )
}
