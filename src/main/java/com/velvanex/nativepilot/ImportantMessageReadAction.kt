/*
 * Marks one important message read on the server, keyed by recipientId. On success it flags the
 * matching local entries, clears error and calls onChanged.
 */
package com.velvanex.nativepilot

import androidx.compose.runtime.MutableState

internal suspend fun importantMessageReadAction(
    token: String,
    message: JrImportantMessage,
    onChanged: () -> Unit,
    messages: MutableState<List<JrImportantMessage>>,
    error: MutableState<String?>,
) {
    when (val result = JrApi.readImportantMessage(token, message.recipientId)) {
        is ApiResult.Success -> {
            // Assigns a new list so the state change is observed. An error leaves the list
            // untouched.
            messages.value = messages.value.map {
                if (it.recipientId == message.recipientId) it.copy(isRead = true) else it
            }
            error.value = null
            onChanged()
        }
        is ApiResult.Error -> error.value = result.message
    }
}
