/*
 * Holds one alert: id, kind, text, optional destination, creation time and read flag.
 */
package com.velvanex.nativepilot

data class JrAlert(
    val id: Int,
    val kind: String,
    val title: String,
    val body: String,
    val destination: String?,
    val createdAt: String,
    val isRead: Boolean
)
