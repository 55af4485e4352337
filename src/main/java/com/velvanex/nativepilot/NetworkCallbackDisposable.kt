package com.velvanex.nativepilot

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

internal class NetworkCallbackDisposable(
    private val observing: Ref.BooleanRef,
    private val connectivity: ConnectivityManager,
    private val callback: ConnectivityManager.NetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        // Cleared before unregistering, so readings the callback already launched skip their
        // writes.
        observing.element = false
        connectivity.unregisterNetworkCallback(callback)
    }
}
