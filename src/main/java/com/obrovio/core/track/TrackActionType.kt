/*
 * Action kinds, each code string matching its constant name exactly.
 */
package com.obrovio.core.track

enum class TrackActionType(
    val code: String
) {
    Listener("Listener"),
    Notification("Notification")
}
