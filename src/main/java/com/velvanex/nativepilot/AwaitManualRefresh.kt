/*
 * Keeps the manual refresh flag set for at least 1800 ms and until the server stops refreshing,
 * then clears it.
 */
package com.velvanex.nativepilot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun awaitManualRefresh(
    currentServerRefreshing: State<Boolean>,
    manualRefreshing: MutableState<Boolean>
) {
    delay(1800)
    while (currentServerRefreshing.value) delay(60)
    manualRefreshing.value = false
}
