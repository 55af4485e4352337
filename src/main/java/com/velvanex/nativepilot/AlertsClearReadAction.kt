/*
 * Clears read alerts on the server. On success it reloads the list through loadAlerts and calls
 * onChanged. On error it sets only the message. The confirmation dialog is closed in both cases.
 */
package com.velvanex.nativepilot

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun alertsClearReadAction(
    token: String,
    onChanged: () -> Unit,
    showClearReadDialog: MutableState<Boolean>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    alerts: MutableState<List<JrAlert>>,
) {
    when (val result = JrApi.clearReadAlerts(token)) {
        is ApiResult.Success -> {
            showClearReadDialog.value = false
            message.value = null
            // Fetches the list again instead of removing entries locally, using the given scope,
            // loading flag and message state.
            loadAlerts(scope, token, loading, alerts, message)
            onChanged()
        }
        is ApiResult.Error -> {
            showClearReadDialog.value = false
            message.value = result.message
        }
    }
}
