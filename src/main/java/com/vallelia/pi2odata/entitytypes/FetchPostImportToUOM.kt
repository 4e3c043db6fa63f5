/*
 * Models one JSON record read with Gson, mapping each capitalised key onto a property through
 * @SerializedName. It has its own nested Metadata for the __metadata object, even though that
 * class has the same shape as the one in FetchPostImportToReturn.
 */
package com.vallelia.pi2odata.entitytypes

import com.google.gson.annotations.SerializedName

/**
 * All properties are nullable with null defaults, so absent keys stay null. Values such as Umren
 * and Umrez are kept as strings, and nothing here turns them into numbers.
 */
data class FetchPostImportToUOM(
    @SerializedName("Buom")
    var buom: String? = null,
    @SerializedName("Isocode")
    var isocode: String? = null,
    @SerializedName("Lgort")
    var lgort: String? = null,
    @SerializedName("Mandt")
    var mandt: String? = null,
    @SerializedName("Matnr")
    var matnr: String? = null,
    @SerializedName("Meinh")
    var meinh: String? = null,
    @SerializedName("__metadata")
    var metadata: Metadata? = null,
    @SerializedName("Mseh3")
    var mseh3: String? = null,
    @SerializedName("Msehl")
    var msehl: String? = null,
    @SerializedName("Umren")
    var umren: String? = null,
    @SerializedName("Umrez")
    var umrez: String? = null,
    @SerializedName("Werks")
    var werks: String? = null
) {
    /**
     * Holds the id, type and uri keys of the __metadata object.
     */
    data class Metadata(
        @SerializedName("id")
        var id: String? = null,
        @SerializedName("type")
        var type: String? = null,
        @SerializedName("uri")
        var uri: String? = null
    )
}
