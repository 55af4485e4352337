/*
 * Sends the important-messages preference to JrApi. On success it stores the new value in
 * messagesEnabled and calls onChanged. On error it puts the message in messagesPreferenceError.
 */
package com.velvanex.nativepilot

import androidx.compose.runtime.MutableState

internal suspend fun accountMessagesToggleAction(
    token: String,
    enabled: Boolean,
    onChanged: () -> Unit,
    messagesEnabled: MutableState<Boolean>,
    messagesPreferenceError: MutableState<String?>,
    savingMessagesPreference: MutableState<Boolean>,
) {
    when (val result = JrApi.setImportantMessagesEnabled(token, enabled)) {
        is ApiResult.Success -> {
            messagesEnabled.value = enabled
            onChanged()
        }
        is ApiResult.Error -> messagesPreferenceError.value = result.message
    }
    // This is cleared after either result, so the saving flag ends once the call returns.
    savingMessagesPreference.value = false
}
