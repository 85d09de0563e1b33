/*
 * Event keyed by code and id, with mutable params, optional actions and a fired flag.
 */
package com.obrovio.core.track

import com.obrovio.utils.serializer.JsonHelper
import com.google.gson.internal.LinkedTreeMap
import java.lang.reflect.Type

class TrackEvent(
    val code: String,
    val id: String,
    val params: Any,
    val actions: Array<TrackAction>?,
) {
    var fired = false

    fun <T : Any> getParams(type: Type): T =
        JsonHelper.fromJson(JsonHelper.toJson(params as LinkedTreeMap<*, *>), type)

    /**
     * Mutates params in place; throws unless it is a LinkedTreeMap.
     */
    fun addOrReplaceParam(key: String, value: Any) {
        (params as LinkedTreeMap<String, Any>)[key] = value
    }
}
