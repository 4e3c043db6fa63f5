/*
 * Maps one JSON record onto Kotlin properties for Gson, each bound to its exact key by
 * @field:SerializedName, with the nested __metadata object read into Metadata.
 */
package com.vallelia.pi2odata.entitytypes

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so Kotlin also emits a no-argument constructor and any absent
 * key leaves its property null; Countendt is typed Any?, so Gson stores whatever JSON value type
 * arrives there.
 */
data class FetchPostImportToCTIME(

    @field:SerializedName("CountType")
    var countType: String? = null,

    @field:SerializedName("Countendt")
    var countendt: Any? = null,

    @field:SerializedName("Countentm")
    var countentm: String? = null,

    @field:SerializedName("Countstdt")
    var countstdt: String? = null,

    @field:SerializedName("Countsttm")
    var countsttm: String? = null,

    @field:SerializedName("Default1")
    var default1: String? = null,

    @field:SerializedName("Default2")
    var default2: String? = null,

    @field:SerializedName("Default3")
    var default3: String? = null,

    @field:SerializedName("FixId")
    var fixId: String? = null,

    @field:SerializedName("__metadata")
    var metadata: Metadata? = null,

    @field:SerializedName("Pievntno")
    var pievntno: String? = null
) {

    data class Metadata(

        @field:SerializedName("id")
        var id: String? = null,

        @field:SerializedName("type")
        var type: String? = null,

        @field:SerializedName("uri")
        var uri: String? = null
    )
}
