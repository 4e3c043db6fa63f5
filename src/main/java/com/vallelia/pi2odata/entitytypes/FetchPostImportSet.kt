/*
 * Models a JSON response that Gson fills by the SerializedName keys: a wrapper with success, error
 * and message values around a data object, whose single d object carries one record's fields and
 * its linked collections. Links come in two shapes: inline ones hold a results list of rows, while
 * deferred ones hold only a uri. Every property is nullable with a null default, so a key absent
 * from the JSON leaves its field null.
 */
package com.vallelia.pi2odata.entitytypes

import com.google.gson.annotations.SerializedName

/**
 * Success, error and message are independent nullable values, so callers must check each one for
 * null on its own.
 */
data class FetchPostImportSet(
    @SerializedName("data")
    var `data`: Data? = null,
    @SerializedName("error")
    var error: Boolean? = null,
    @SerializedName("message")
    var message: String? = null,
    @SerializedName("success")
    var success: Boolean? = null
) {
    /**
     * The record sits one level down under the key d.
     */
    data class Data(
        @SerializedName("d")
        var d: D? = null
    ) {
        /**
         * The JSON keys are mixed case, so each one is mapped to a camel-case property through
         * SerializedName. Skip, Top and TotalCount are the only Int fields; every other scalar is
         * kept as a String.
         */
        data class D(
            @SerializedName("Action")
            var action: String? = null,
            @SerializedName("Ctrlno")
            var ctrlno: String? = null,
            @SerializedName("Deviceid")
            var deviceid: String? = null,
            @SerializedName("FPImportToCTIME")
            var fPImportToCTIME: FPImportToCTIME? = null,
            @SerializedName("FPImportToEAN")
            var fPImportToEAN: FPImportToEAN? = null,
            @SerializedName("FPImportToExport")
            var fPImportToExport: FPImportToExport? = null,
            @SerializedName("FPImportToFixtures")
            var fPImportToFixtures: FPImportToFixtures? = null,
            @SerializedName("FPImportToItems")
            var fPImportToItems: FPImportToItems? = null,
            @SerializedName("FPImportToReturn")
            var fPImportToReturn: FPImportToReturn? = null,
            @SerializedName("FPImportToUOM")
            var fPImportToUOM: FPImportToUOM? = null,
            @SerializedName("Import1")
            var import1: String? = null,
            @SerializedName("Import2")
            var import2: String? = null,
            @SerializedName("Lgort")
            var lgort: String? = null,
            @SerializedName("__metadata")
            var metadata: Metadata? = null,
            @SerializedName("Pievntno")
            var pievntno: String? = null,
            @SerializedName("Rflag")
            var rflag: String? = null,
            @SerializedName("Skip")
            var skip: Int? = null,
            @SerializedName("Sobkz")
            var sobkz: String? = null,
            @SerializedName("Source")
            var source: String? = null,
            @SerializedName("Top")
            var top: Int? = null,
            @SerializedName("TotalCount")
            var totalCount: Int? = null,
            @SerializedName("Validindi")
            var validindi: String? = null,
            @SerializedName("Werks")
            var werks: String? = null,
            @SerializedName("Zldat")
            var zldat: String? = null
        ) {
            // Results is null when the response has no results key for this link.
            data class FPImportToCTIME(
                @SerializedName("results")
                var results: List<FetchPostImportToCTIME>? = null
            )

            // Gson fills this list with FetchPostImportToEAN entries.
            data class FPImportToEAN(
                @SerializedName("results")
                var results: List<FetchPostImportToEAN>? = null
            )

            // Holds no rows, only the uri under the __deferred key.
            data class FPImportToExport(
                @SerializedName("__deferred")
                var deferred: Deferred? = null
            ) {
                /**
                 * Each link class declares its own Deferred type, so the export and fixtures
                 * Deferred types are not interchangeable.
                 */
                data class Deferred(
                    @SerializedName("uri")
                    var uri: String? = null
                )
            }

            // Has the same shape as FPImportToExport: only a uri, with no rows.
            data class FPImportToFixtures(
                @SerializedName("__deferred")
                var deferred: Deferred? = null
            ) {
                /**
                 * Shares its field layout with the export Deferred but is a separate type.
                 */
                data class Deferred(
                    @SerializedName("uri")
                    var uri: String? = null
                )
            }

            // Gson fills this list with FetchPostImportToItems entries.
            data class FPImportToItems(
                @SerializedName("results")
                var results: List<FetchPostImportToItems>? = null
            )

            // Gson fills this list with FetchPostImportToReturn entries.
            data class FPImportToReturn(
                @SerializedName("results")
                var results: List<FetchPostImportToReturn>? = null
            )

            // Gson fills this list with FetchPostImportToUOM entries.
            data class FPImportToUOM(
                @SerializedName("results")
                var results: List<FetchPostImportToUOM>? = null
            )

            // Gson fills this from the __metadata key with the id, type and uri strings.
            data class Metadata(
                @SerializedName("id")
                var id: String? = null,
                @SerializedName("type")
                var type: String? = null,
                @SerializedName("uri")
                var uri: String? = null
            )
        }
    }
}
