/*
 * Marks one alert read on the server. On success it mirrors that locally, clears message and calls
 * onChanged. On error it shows the message.
 */
package com.velvanex.nativepilot

import androidx.compose.runtime.MutableState

internal suspend fun alertReadAction(
    token: String,
    alert: JrAlert,
    onChanged: () -> Unit,
    alerts: MutableState<List<JrAlert>>,
    message: MutableState<String?>,
) {
    when (val result = JrApi.readAlert(token, alert.id)) {
        is ApiResult.Success -> {
            // Builds a new list in which entries with the matching id are copied with isRead set,
            // so the MutableState sees a fresh value.
            alerts.value = alerts.value.map {
                if (it.id == alert.id) it.copy(isRead = true) else it
            }
            message.value = null
            onChanged()
        }
        is ApiResult.Error -> message.value = result.message
    }
}
