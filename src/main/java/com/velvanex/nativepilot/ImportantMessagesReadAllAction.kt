/*
 * Marks all important messages read on the server. On success it sets isRead on every local entry
 * without refetching, then clears error and calls onChanged.
 */
package com.velvanex.nativepilot

import androidx.compose.runtime.MutableState

internal suspend fun importantMessagesReadAllAction(
    token: String,
    onChanged: () -> Unit,
    messages: MutableState<List<JrImportantMessage>>,
    error: MutableState<String?>,
) {
    when (val result = JrApi.readAllImportantMessages(token)) {
        is ApiResult.Success -> {
            messages.value = messages.value.map { it.copy(isRead = true) }
            error.value = null
            onChanged()
        }
        is ApiResult.Error -> error.value = result.message
    }
}
