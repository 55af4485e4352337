/*
 * Pairs a router's identity with its Wi-Fi details, which may be null.
 */
package com.velvanex.nativepilot

data class LocalRouterSnapshot(
    val identity: LocalRouterIdentity,
    val wifi: LocalWifiInfo?,
)
