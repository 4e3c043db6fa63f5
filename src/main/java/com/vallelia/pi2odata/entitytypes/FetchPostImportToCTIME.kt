package com.vallelia.pi2odata.entitytypes

import com.google.gson.annotations.SerializedName as yp

/**
 * All fields default to null, so the class can be built with no arguments.
 */
data class FetchPostImportToCTIME(

    @field:yp("CountType")
    var countType: String? = null,

    @field:yp("Countendt")
    var countendt: Any? = null,

    @field:yp("Countentm")
    var countentm: String? = null,

    @field:yp("Countstdt")
    var countstdt: String? = null,

    @field:yp("Countsttm")
    var countsttm: String? = null,

    @field:yp("Default1")
    var default1: String? = null,

    @field:yp("Default2")
    var default2: String? = null,

    @field:yp("Default3")
    var default3: String? = null,

    @field:yp("FixId")
    var fixId: String? = null,

    @field:yp("__metadata")
    var metadata: Metadata? = null,

    @field:yp("Pievntno")
    var pievntno: String? = null
) {

    data class Metadata(

        @field:yp("id")
        var id: String? = null,

        @field:yp("type")
        var type: String? = null,

        @field:yp("uri")
        var uri: String? = null
    )
}
