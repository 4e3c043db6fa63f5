/*
 * Maps one JSON record onto nullable properties for Gson, each tied to its exact key by
 * @field:SerializedName, with __metadata read into the nested Metadata.
 */
package com.vallelia.pi2odata.entitytypes

import com.google.gson.annotations.SerializedName

data class FetchPostImportToEAN(

    @field:SerializedName("Ean11")
    var ean11: String? = null,

    @field:SerializedName("Lgort")
    var lgort: String? = null,

    @field:SerializedName("Mandt")
    var mandt: String? = null,

    @field:SerializedName("Matnr")
    var matnr: String? = null,

    @field:SerializedName("Meinh")
    var meinh: String? = null,

    @field:SerializedName("__metadata")
    var metadata: Metadata? = null,

    @field:SerializedName("Werks")
    var werks: String? = null
) {

    /**
     * Same shape as the Metadata nested in FetchPostImportToCTIME but a distinct type, so the two
     * are not interchangeable.
     */
    data class Metadata(

        @field:SerializedName("id")
        var id: String? = null,

        @field:SerializedName("type")
        var type: String? = null,

        @field:SerializedName("uri")
        var uri: String? = null
    )
}
