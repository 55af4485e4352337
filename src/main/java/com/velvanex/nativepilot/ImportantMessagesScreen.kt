package com.velvanex.nativepilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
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
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Volver", tint = nex5Ink) }
            JrPageTitle("Mensajes importantes")
        }
        TextButton(onClick = { scope.launch { importantMessagesLoadAction(token, onMarked, messages, error) } }) {
            Text("Marcar todos", style = JrType.label)
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = JrType.body) }
        if (loading.value) CircularProgressIndicator(color = nex5Orange)
        if (!loading.value && messages.value.isEmpty()) JrHelpNote(text = "No tienes mensajes importantes.")
        messages.value.forEach { message ->
            Surface(
                onClick = { if (!message.isRead) scope.launch { importantMessageReadAction(token, message, onMarked, messages, error) } },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = if (message.isRead) nex5CardSurface else nex5OrangeSoft,
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (!message.isRead) Text("Nuevo", color = nex5Accent, style = JrType.caption)
                    Text(message.title, color = nex5Text, style = JrType.itemTitle)
                    Text(message.body, color = nex5Text, style = JrType.body)
                    Text(message.createdAt, color = nex5Muted, style = JrType.caption)
                }
            }
        }
    }
}
