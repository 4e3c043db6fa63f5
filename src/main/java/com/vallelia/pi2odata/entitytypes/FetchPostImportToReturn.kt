/*
 * Models one JSON record read with Gson: each property takes the value of the key named in its
 * @SerializedName annotation, and the nested Metadata takes the record's __metadata object.
 */
package com.vallelia.pi2odata.entitytypes

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable var that defaults to null, so any key missing from the JSON stays
 * null instead of failing.
 */
data class FetchPostImportToReturn(
    @SerializedName("Errmsg")
    var errmsg: String? = null,
    @SerializedName("Gjahr")
    var gjahr: String? = null,
    @SerializedName("Iblnr")
    var iblnr: String? = null,
    @SerializedName("Id")
    var id: String? = null,
    @SerializedName("Linno")
    var linno: String? = null,
    @SerializedName("__metadata")
    var metadata: Metadata? = null,
    @SerializedName("Number")
    var number: String? = null,
    @SerializedName("Type")
    var type: String? = null
) {
    data class Metadata(
        @SerializedName("id")
        var id: String? = null,
        @SerializedName("type")
        var type: String? = null,
        @SerializedName("uri")
        var uri: String? = null
    )
}
