/*
 * Handles the Cordova actions "RegisterEvent" and "UnregisterEvent" by parsing the first argument
 * as a JSON TrackEvent on the thread pool, passing it to TrackEventsManager and reporting success.
 * Both actions follow the same path: a missing or empty argument array gets sendInsuficientParams,
 * and any parse or manager exception is reported through error with the action name. Any other
 * action falls through to BasePlugin.execute.
 */
package com.obrovio.core.plugins

import android.util.Log
import com.obrovio.core.track.TrackEvent
import com.obrovio.core.track.TrackEventsManager
import com.obrovio.utils.serializer.JsonHelper
import org.apache.cordova.CallbackContext
import org.json.JSONArray
import org.json.JSONException

class PGTrackPlugin : BasePlugin() {
    @Throws(JSONException::class)
    override fun execute(action: String?, args: JSONArray?, callbackContext: CallbackContext?): Boolean {
        if (action != null) {
            Log.d("Plugin", action)
            if (action == "RegisterEvent") {
                registerEvent(action, args, callbackContext)
                return true
            }

            if (action == "UnregisterEvent") {
                unregisterEvent(action, args, callbackContext)
                return true
            }
        }

        return super.execute(action, args, callbackContext)
    }

    private fun registerEvent(action: String, args: JSONArray?, callbackContext: CallbackContext?) {
        cordova.threadPool.execute {
            try {
                // Only the first argument is read; any extra entries are ignored.
                if (args != null && args.length() > 0) {
                    val strJson = args.getString(0)
                    val serverEvent = JsonHelper.fromJson(strJson, TrackEvent::class.java) as TrackEvent
                    registerEvent(serverEvent, callbackContext)
                } else {
                    sendInsuficientParams(callbackContext)
                }
            } catch (ex: Exception) {
                error(callbackContext, action, ex)
            }
        }
    }

    /**
     * Exceptions from the manager propagate to the caller's catch, so success is sent only after
     * registration returns normally.
     */
    private fun registerEvent(event: TrackEvent?, callbackContext: CallbackContext?) {
        TrackEventsManager.registerEvent(event!!)
        callbackContext?.success()
    }

    private fun unregisterEvent(action: String, args: JSONArray?, callbackContext: CallbackContext?) {
        cordova.threadPool.execute {
            try {
                if (args != null && args.length() > 0) {
                    val strJson = args.getString(0)
                    val serverEvent = JsonHelper.fromJson(strJson, TrackEvent::class.java) as TrackEvent
                    unregisterEvent(serverEvent, callbackContext)
                } else {
                    sendInsuficientParams(callbackContext)
                }
            } catch (ex: Exception) {
                error(callbackContext, action, ex)
            }
        }
    }

    /**
     * Same contract as registerEvent: success follows only a normal return from
     * TrackEventsManager.unregisterEvent.
     */
    private fun unregisterEvent(event: TrackEvent?, callbackContext: CallbackContext?) {
        TrackEventsManager.unregisterEvent(event!!)
        callbackContext?.success()
    }
}
