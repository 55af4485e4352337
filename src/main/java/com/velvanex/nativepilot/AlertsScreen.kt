/*
 * Shows the customer's alerts full screen, with actions to mark all read and clear read ones, plus
 * the header and card the overlays share. All state lives in remembered values of AlertsScreen
 * that are handed to loadAlerts and the action functions, which write back into the list, loading
 * flag and message. loadAlerts launches its own coroutine in the given scope and sets loading
 * around the request. On success it replaces the list and clears the message; on error it keeps
 * the old list and sets the message. The first load runs when the screen appears and again
 * whenever the token changes.
 */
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The alerts overlay. A tap goes first to onAlertClick (which may open the alert's service); when
 * that does not take it, an unread alert is marked read.
 */
@Composable
fun AlertsScreen(token: String, onBack: () -> Unit, onAlertAction: () -> Unit, onAlertClick: (JrAlert) -> Boolean) {
    // Also passed to the actions, so the reloads they start run in this screen's scope and end
    // with it.
    val scope = rememberCoroutineScope()
    val alerts = remember { mutableStateOf<List<JrAlert>>(emptyList()) }
    // Starts true so the spinner shows before the first load completes.
    val loading = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf<String?>(null) }
    val showClearReadDialog = remember { mutableStateOf(false) }
    // loadAlerts launches into scope rather than this effect's coroutine, so a token change
    // restarts the effect but does not cancel a load already running.
    LaunchedEffect(token) { loadAlerts(scope, token, loading, alerts, message) }
    // Clearing read alerts needs confirmation; the action receives the dialog flag along with the
    // list states.
    if (showClearReadDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearReadDialog.value = false },
            confirmButton = {
                TextButton({ scope.launch { alertsClearReadAction(token, onAlertAction, showClearReadDialog, message, scope, loading, alerts) } }) { Text("Borrar") }
            },
            dismissButton = { TextButton({ showClearReadDialog.value = false }) { Text("Cancelar") } },
            title = { Text("Borrar alertas leídas") },
            text = { Text("¿Deseas borrar las alertas que ya leíste?") },
        )
    }
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        JrOverlayHeader("Alertas", onBack)
        Row {
            // On success mark-all reloads the list and calls onAlertAction; on error it only sets
            // the message.
            TextButton(onClick = { scope.launch { alertsReadAllAction(token, onAlertAction, scope, loading, alerts, message) } }) { Text("Marcar todas", style = JrType.label) }
            TextButton(onClick = { showClearReadDialog.value = true }) { Text("Borrar leídas", style = JrType.label) }
        }
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = JrType.body) }
        // The spinner shows only while the list is empty; a reload of a non-empty list keeps the
        // old cards on screen.
        if (loading.value && alerts.value.isEmpty()) CircularProgressIndicator(color = nex5Orange)
        // Shown only after a load finished empty; after a failed first load both this note and the
        // error message appear.
        if (!loading.value && alerts.value.isEmpty()) JrHelpNote(text = "No tienes alertas.")
        alerts.value.forEach { alert ->
            JrReadableCard("Nueva", alert.title, alert.body, alert.createdAt, alert.isRead) {
                // onAlertClick is always called first; the alert is marked read only when it
                // returns false and the alert is unread, so an alert the caller handles stays
                // unread.
                if (!onAlertClick(alert) && !alert.isRead) {
                    scope.launch { alertReadAction(token, alert, onAlertAction, alerts, message) }
                }
            }
        }
    }
}

/**
 * The overlays' header: back, then the title.
 */
@Composable
internal fun JrOverlayHeader(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The auto-mirrored arrow points the right way in right-to-left layouts.
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Volver", tint = nex5Ink) }
        JrPageTitle(title)
    }
}

/**
 * One alert or message; an unread one stands out, with its "new" tag.
 */
@Composable
internal fun JrReadableCard(newLabel: String, title: String, body: String, createdAt: String, isRead: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = if (isRead) nex5CardSurface else nex5OrangeSoft,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The new label appears only on unread items; createdAt is shown as given, with no
            // formatting here.
            if (!isRead) Text(newLabel, color = nex5Accent, style = JrType.caption)
            Text(title, color = nex5Text, style = JrType.itemTitle)
            Text(body, color = nex5Text, style = JrType.body)
            Text(createdAt, color = nex5Muted, style = JrType.caption)
        }
    }
}

/**
 * Loads the alerts in scope, filling the list or the message.
 */
internal fun loadAlerts(
    scope: CoroutineScope,
    token: String,
    loading: MutableState<Boolean>,
    alerts: MutableState<List<JrAlert>>,
    message: MutableState<String?>,
) {
    // Returns at once without waiting for the request, so callers cannot await the reload.
    scope.launch {
        loading.value = true
        // On error the previous list is kept, so a failed reload leaves the old cards beside the
        // message.
        when (val result = JrApi.alerts(token)) {
            is ApiResult.Success -> {
                alerts.value = result.value
                message.value = null
            }
            is ApiResult.Error -> message.value = result.message
        }
        // Cleared on both outcomes, after the list or message is set.
        loading.value = false
    }
}
