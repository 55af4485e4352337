/*
 * Identifies a local router by id, hostname, LAN IP and gateway.
 */
package com.velvanex.nativepilot

data class LocalRouterIdentity(
    val routerId: String,
    val hostname: String,
    val lanIp: String,
    val gateway: String,
)
