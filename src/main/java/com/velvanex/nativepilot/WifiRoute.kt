/*
 * Pairs an Android Network with a gateway address held as text.
 */
package com.velvanex.nativepilot

import android.net.Network

/**
 * Equality and hashing cover both network and gateway.
 */
data class WifiRoute(
    val network: Network,
    val gateway: String
)
