/*
 * Clears the cached router and Wi-Fi readings whenever a network becomes available or is lost, so
 * the screen reloads them.
 */
package com.velvanex.nativepilot

import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NetworkChangeCallback(
    private val refreshScope: CoroutineScope,
    private val observing: AtomicBoolean,
    private val connectedRouterId: MutableState<String?>,
    private val localWifi: MutableState<LocalWifiInfo?>,
    private val reloadKey: MutableIntState
) : ConnectivityManager.NetworkCallback() {
    // Drops the cached router reading and bumps the reload key while the screen is still observing.
    private fun invalidateReading() {
        // The flag is read inside the launched coroutine, not on the callback's thread, so a
        // disposal that clears it before the coroutine runs cancels the writes.
        refreshScope.launch {
            if (observing.get()) {
                connectedRouterId.value = null
                localWifi.value = null
                // Each event adds one, so two quick events bump the key twice and readers see a
                // change either way.
                reloadKey.intValue += 1
            }
        }
    }

    override fun onAvailable(network: Network) = invalidateReading()

    override fun onLost(network: Network) = invalidateReading()
}
