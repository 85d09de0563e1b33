/*
 * Holds a title, message and foreground flag, which defaults to false.
 */
package com.obrovio.core.track

class NotificationActionParams(
    val title: String,
    val message: String,
    val inForeground: Boolean = false
) {}
