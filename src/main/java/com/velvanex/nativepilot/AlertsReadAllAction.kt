package com.velvanex.nativepilot

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun alertsReadAllAction(
    token: String,
    onChanged: () -> Unit,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    alerts: MutableState<List<JrAlert>>,
    message: MutableState<String?>,
) {
    // An error is shown in the message; the list is not reloaded, and onChanged is not called.
    when (val result = JrApi.readAllAlerts(token)) {
        is ApiResult.Success -> {
            loadAlerts(scope, token, loading, alerts, message)
            onChanged()
        }
        is ApiResult.Error -> message.value = result.message
    }
}
