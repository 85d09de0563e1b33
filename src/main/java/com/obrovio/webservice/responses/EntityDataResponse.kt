/*
 * Gson model mapping the short JSON keys EI, EVI and R to an entity id, a version id and rows of
 * string-to-string maps.
 */
package com.obrovio.webservice.responses

import com.google.gson.annotations.SerializedName

class EntityDataResponse(@SerializedName(value = "EI") val entityId: Long,
                         @SerializedName(value = "EVI") val entityVersionId: Long,
                         @SerializedName(value = "R") val rows: Array<HashMap<String, String>>
)
