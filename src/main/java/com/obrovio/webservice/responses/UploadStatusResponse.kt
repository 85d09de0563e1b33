/*
 * Gson model of an upload status reply holding its id, a status id, the processed count and
 * totalRegs, each read from the capitalized JSON key named in its annotation.
 */
package com.obrovio.webservice.responses

import com.google.gson.annotations.SerializedName

class UploadStatusResponse(@SerializedName(value = "Id") val id: String,
                           @SerializedName(value = "StatusId") val statusId: Int,
                           @SerializedName(value = "Processed") val processed: Int,
                           @SerializedName(value = "TotalRegs") val totalRegs: Int)
