package com.vallelia.pi2odata.entitytypes

import com.google.gson.annotations.SerializedName as yp

/**
 * Equality covers all seven fields, metadata included.
 */
data class FetchPostImportToEAN(

    @field:yp("Ean11")
    var ean11: String? = null,

    @field:yp("Lgort")
    var lgort: String? = null,

    @field:yp("Mandt")
    var mandt: String? = null,

    @field:yp("Matnr")
    var matnr: String? = null,

    @field:yp("Meinh")
    var meinh: String? = null,

    @field:yp("__metadata")
    var metadata: Metadata? = null,

    @field:yp("Werks")
    var werks: String? = null
) {

    /**
     * Separate type from FetchPostImportToCTIME.Metadata despite identical fields; the two are not
     * interchangeable.
     */
    data class Metadata(

        @field:yp("id")
        var id: String? = null,

        @field:yp("type")
        var type: String? = null,

        @field:yp("uri")
        var uri: String? = null
    )
}
