/*
 * Holds both band SSIDs plus synced and password-configured flags.
 */
package com.velvanex.nativepilot

data class LocalWifiInfo(
    val ssid24: String,
    val ssid5: String,
    val synced: Boolean,
    val passwordConfigured: Boolean,
)
