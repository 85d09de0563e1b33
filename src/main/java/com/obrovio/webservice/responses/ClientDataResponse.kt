/*
 * Gson model for a client reply, mapping the JSON keys nick and name.
 */
package com.obrovio.webservice.responses

import com.google.gson.annotations.SerializedName

class ClientDataResponse(@SerializedName(value = "nick") val nick: String,
                         @SerializedName(value = "name") val name: String
)
