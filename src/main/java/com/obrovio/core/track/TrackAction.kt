/*
 * An action code plus untyped params, readable as a typed object.
 */
package com.obrovio.core.track

import com.obrovio.utils.serializer.JsonHelper
import com.google.gson.internal.LinkedTreeMap
import java.lang.reflect.Type

class TrackAction(
    val code: String,
    val params: Any
) {
    /**
     * Re-serialises params to JSON and parses it as type; the cast fails unless params is a Gson
     * LinkedTreeMap.
     */
    fun <T : Any> getParams(type: Type): T =
        JsonHelper.fromJson(JsonHelper.toJson(params as LinkedTreeMap<*, *>), type)
}
