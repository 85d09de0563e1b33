/*
 * Keeps a global in-memory list of events with at most one per code and id pair, because
 * registering a duplicate first removes the older entry.
 */
package com.obrovio.core.track

object TrackEventsManager {
    private val events = mutableListOf<TrackEvent>()

    fun registerEvent(event: TrackEvent) {
        if(existEvent(event))
            removeEvent(event)
        // Stamps registration time as the start param, overwriting any value already given.
        if(event.code == TrackEventType.StopTimeExceeded.code)
            event.addOrReplaceParam("start", System.currentTimeMillis())
        events.add(event)
    }

    fun unregisterEvent(event: TrackEvent) {
        removeEvent(event)
    }

    fun hasEvent(code: String) = events.any { it.code == code }

    /**
     * Null fired returns every event with the code; true or false also filters on the flag.
     */
    private fun getEvents(code: String, fired: Boolean? = null): List<TrackEvent> =
        if (fired == null) events.filter { it.code == code }
        else events.filter { it.code == code && it.fired == fired }

    fun getEvents(type: TrackEventType, fired: Boolean? = null) = getEvents(type.code, fired)

    private fun existEvent(event: TrackEvent) = events.any { it.code == event.code && it.id == event.id }

    private fun removeEvent(event: TrackEvent) {
        events.removeAll { it.code == event.code && it.id == event.id }
    }
}
