/*
 * Lists the customer's important messages full screen, with a mark-all action and marking of
 * single messages on tap. The messages, error and loading states are remembered here and passed to
 * importantMessagesReadAllAction and importantMessageReadAction. The list loads once per token
 * inside the LaunchedEffect. Unlike the alerts screen, mark-all updates the local list rather than
 * reloading it.
 */
package com.velvanex.nativepilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The important-messages overlay: the list, one message or all of them marked read.
 */
@Composable
fun ImportantMessagesScreen(token: String, onBack: () -> Unit, onMarked: () -> Unit) {
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateOf<List<JrImportantMessage>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    LaunchedEffect(token) {
        // On failure the list stays empty and the error shows; loading goes false either way, so
        // the empty note appears under the error too.
        when (val result = JrApi.importantMessages(token)) {
            is ApiResult.Success -> messages.value = result.value
            is ApiResult.Error -> error.value = result.message
        }
        loading.value = false
    }
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        JrOverlayHeader("Mensajes importantes", onBack)
        // onMarked is passed as the action's change callback, which mark-all calls only after a
        // successful reply.
        TextButton(onClick = { scope.launch { importantMessagesReadAllAction(token, onMarked, messages, error) } }) {
            Text("Marcar todos", style = JrType.label)
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = JrType.body) }
        // Unlike alerts, the spinner depends only on loading, which starts true and is set false
        // once.
        if (loading.value) CircularProgressIndicator(color = nex5Orange)
        if (!loading.value && messages.value.isEmpty()) JrHelpNote(text = "No tienes mensajes importantes.")
        messages.value.forEach { message ->
            JrReadableCard("Nuevo", message.title, message.body, message.createdAt, message.isRead) {
                // Taps on read messages do nothing; only unread ones start a request.
                if (!message.isRead) scope.launch { importantMessageReadAction(token, message, onMarked, messages, error) }
            }
        }
    }
}
