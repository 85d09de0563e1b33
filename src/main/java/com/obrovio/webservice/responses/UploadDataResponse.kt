/*
 * Gson model of an upload reply holding an id, an array of integer parts and a total.
 */
package com.obrovio.webservice.responses

import com.google.gson.annotations.SerializedName

class UploadDataResponse(@SerializedName(value = "Id") val id: String,
                         @SerializedName(value = "Parts") val parts: Array<Int>,
                         @SerializedName(value = "Total") val total: Int)
