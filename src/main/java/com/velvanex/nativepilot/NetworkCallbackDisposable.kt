/*
 * Ends a network observation when its Compose effect is disposed.
 */
package com.velvanex.nativepilot

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

internal class NetworkCallbackDisposable(
    private val observing: AtomicBoolean,
    private val connectivity: ConnectivityManager,
    private val callback: ConnectivityManager.NetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        // Cleared before unregistering, so a callback coroutine that reads this flag after
        // disposal skips its state writes.
        observing.set(false)
        connectivity.unregisterNetworkCallback(callback)
    }
}
