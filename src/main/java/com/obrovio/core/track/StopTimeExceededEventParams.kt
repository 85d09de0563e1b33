/*
 * Holds time and start; TrackEventsManager stamps start in epoch milliseconds.
 */
package com.obrovio.core.track

class StopTimeExceededEventParams(
    val time: Long,
    val start: Long
) { }
