/*
 * Holds one record that Gson maps to and from JSON, with each property bound to its JSON key by
 * @SerializedName. Renaming a Kotlin property keeps the JSON format, but changing an annotation
 * string changes which key is read or written. The nested Metadata type receives the object found
 * under the "__metadata" key.
 */
package com.vallelia.pi2odata.entitytypes

import com.google.gson.annotations.SerializedName

/**
 * Every parameter is nullable with a null default, so a missing JSON key leaves that property null
 * and Kotlin also generates a no-argument constructor. wstiEnterdate is Any?, so it keeps whatever
 * JSON type arrives, such as a String, a Double or a map, and callers must check its type before
 * use.
 */
data class FetchPostImportToItems(

    @SerializedName("BatchFg")
    var batchFg: String? = null,

    @SerializedName("Bstar")
    var bstar: String? = null,

    @SerializedName("Charg")
    var charg: String? = null,

    @SerializedName("CountType")
    var countType: String? = null,

    @SerializedName("DataAction")
    var dataAction: String? = null,

    @SerializedName("DataType")
    var dataType: String? = null,

    @SerializedName("Default1")
    var default1: String? = null,

    @SerializedName("Default2")
    var default2: String? = null,

    @SerializedName("Default3")
    var default3: String? = null,

    @SerializedName("Erfme")
    var erfme: String? = null,

    @SerializedName("Erfmg")
    var erfmg: String? = null,

    @SerializedName("EventNo")
    var eventNo: String? = null,

    @SerializedName("FixId")
    var fixId: String? = null,

    @SerializedName("Gjahr")
    var gjahr: String? = null,

    @SerializedName("Iblnr")
    var iblnr: String? = null,

    @SerializedName("Lifnr")
    var lifnr: String? = null,

    @SerializedName("Maktx")
    var maktx: String? = null,

    @SerializedName("Mandt")
    var mandt: String? = null,

    @SerializedName("Matnr")
    var matnr: String? = null,

    @SerializedName("Meins")
    var meins: String? = null,

    @SerializedName("Menge")
    var menge: String? = null,

    @SerializedName("__metadata")
    var metadata: Metadata? = null,

    @SerializedName("RefIblnr")
    var refIblnr: String? = null,

    @SerializedName("RefZeili")
    var refZeili: String? = null,

    @SerializedName("Sitecode")
    var sitecode: String? = null,

    @SerializedName("Sloccode")
    var sloccode: String? = null,

    @SerializedName("Sobkz")
    var sobkz: String? = null,

    @SerializedName("Srno")
    var srno: String? = null,

    @SerializedName("WstiEnterdate")
    var wstiEnterdate: Any? = null,

    @SerializedName("WstiEntertime")
    var wstiEntertime: String? = null,

    @SerializedName("Xnull")
    var xnull: String? = null,

    @SerializedName("Zeili")
    var zeili: String? = null

) {
    // All three fields are nullable, so a record without a "__metadata" object leaves metadata
    // null.
    data class Metadata(

        @SerializedName("id")
        var id: String? = null,

        @SerializedName("type")
        var type: String? = null,

        @SerializedName("uri")
        var uri: String? = null
    )
}
