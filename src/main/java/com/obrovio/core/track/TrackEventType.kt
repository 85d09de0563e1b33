/*
 * Event kinds whose code strings match TrackEvent.code; StopTimeExceeded events get a start
 * timestamp on registration.
 */
package com.obrovio.core.track

enum class TrackEventType(
    val code: String
) {
    StopTimeExceeded("StopTimeExceeded"),
    StopTimeReleased("StopTimeReleased"),
    LocationStateChanged("LocationStateChanged"),
    LocationStateEnabled("LocationStateEnabled"),
    LocationStateDisabled("LocationStateDisabled")
}
