/*
 * Shows the customer's services one at a time: a dropdown picks a service by id, and a card shows
 * its status, expiry, plan, renewal options and reminder preferences, with buttons to report an
 * outage and to refresh. The selection, the renewal to open, per-service save messages and the id
 * of the save in progress live at screen level, so they survive switching services. Each service's
 * reminder draft and open state are remembered per id inside ServiceReminders. A reminder key
 * preselects its service and marks that service's renewal to open, and an effect repeats this
 * whenever the key changes.
 */
package com.velvanex.nativepilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Servicios: one service at a time, its state, renewal and reminder preferences. An
 * autoRenewalServiceKey (from a reminder alert) selects that service with its renewal open.
 */
@Composable
fun ServicesScreen(
    data: BootstrapData,
    token: String,
    isRefreshing: Boolean,
    onRefreshSubscription: () -> Unit,
    onInvoiceChanged: () -> Unit,
    onReportOutage: (String) -> Unit,
    autoRenewalServiceKey: String?,
) {
    val scope = rememberCoroutineScope()
    // Null when no key was given or no service has that key. remember reads the key only on first
    // composition, so the effect below repeats the lookup for later keys.
    var selectedId by remember { mutableStateOf(data.services.firstOrNull { it.serviceKey == autoRenewalServiceKey }?.id) }
    // Holds the serviceKey whose renewal should open. It is compared with the shown service below,
    // so switching to another service turns openRenewal off.
    val renewalToOpen = remember { mutableStateOf(autoRenewalServiceKey) }
    LaunchedEffect(autoRenewalServiceKey) {
        if (autoRenewalServiceKey != null) {
            renewalToOpen.value = autoRenewalServiceKey
            data.services.firstOrNull { it.serviceKey == autoRenewalServiceKey }?.let { selectedId = it.id }
        }
    }
    // Save outcomes by service id, as text plus an error flag; true draws the text in the error
    // color. Kept here so a message stays with its service after switching away and back.
    val messages = remember { mutableStateOf(mapOf<Int, Pair<String, Boolean>>()) }
    // Id of the service whose preferences are being saved, or null. ServiceReminders shows saving
    // only when this equals its own id.
    val savingId = remember { mutableStateOf<Int?>(null) }
    // The same State object across recompositions, always holding the latest isRefreshing, so the
    // coroutine started by Actualizar sees later values instead of the one captured at click time.
    val serverRefreshing = rememberUpdatedState(isRefreshing)
    val manualRefreshing = remember { mutableStateOf(false) }
    val service = jrSelectedService(data.services, selectedId)

    Nex5PullRefreshBox(isRefreshing = isRefreshing, onRefresh = onRefreshSubscription, modifier = Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            JrPageTitle("Servicios")
            if (service == null) {
                JrHelpNote(text = "No tienes servicios en tu cuenta.")
            } else {
                val openRenewal = renewalToOpen.value == service.serviceKey
                // Restarts when the service key or openRenewal changes, and does work only while
                // open. It receives the MutableState itself, not its value.
                LaunchedEffect(service.serviceKey, openRenewal) { if (openRenewal) servicesRenewalCheck(service, renewalToOpen) }
                // Options are keyed by id as a string, and the callback turns the key back with
                // toInt. That round-trips because every key came from Int.toString.
                JrDropdownField(
                    label = "Servicio",
                    selectedLabel = service.label,
                    options = data.services.map { it.id.toString() to it.label },
                    selectedKeys = setOf(service.id.toString()),
                ) { selectedId = it.toInt() }
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = nex5CardSurface) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(service.label, color = nex5Text, style = JrType.itemTitle)
                        Text(service.displayStatus, color = nex5Accent, style = JrType.label)
                        Text(if (service.noExpiration) "Sin vencimiento" else "Vence: ${service.expiresDisplay}", color = nex5Muted, style = JrType.body)
                        service.billing?.planLabel?.takeIf { it.isNotBlank() }?.let { Text(it, color = nex5Muted, style = JrType.caption) }
                        Nex5RenewalOptions(service, token, onInvoiceChanged, initiallyOpen = openRenewal)
                        ServiceReminders(service, token, onRefreshSubscription, messages, savingId)
                    }
                }
                OutlinedButton(onClick = { onReportOutage(service.serviceKey) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Reportar avería", style = JrType.label)
                }
                // manualRefreshing is set before the refresh starts, which disables the button and
                // shows Actualizando…. The wait runs in the composition's scope, so it is
                // cancelled if the screen leaves.
                TextButton(
                    onClick = {
                        manualRefreshing.value = true
                        onRefreshSubscription()
                        scope.launch { awaitManualRefresh(serverRefreshing, manualRefreshing) }
                    },
                    enabled = !manualRefreshing.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (manualRefreshing.value) "Actualizando…" else "Actualizar", style = JrType.label) }
            }
        }
    }
}

/**
 * The reminder heading and, while open, its editor. The draft follows fresh service values except
 * where the user edited it.
 */
@Composable
private fun ServiceReminders(
    service: JrService,
    token: String,
    onChanged: () -> Unit,
    messages: MutableState<Map<Int, Pair<String, Boolean>>>,
    savingId: MutableState<Int?>,
) {
    val scope = rememberCoroutineScope()
    // Keyed by service id, so choosing another service starts a new draft from that service
    // instead of carrying edits over.
    var draft by remember(service.id) { mutableStateOf(JrReminderDraft.from(service)) }
    // Reruns whenever the service value differs from the last one, folding fresh values into the
    // current draft instead of replacing it.
    LaunchedEffect(service) { draft = draft.observe(service) }
    val remindersOpen = remember(service.id) { mutableStateOf(false) }
    val message = messages.value[service.id]
    Nex5ReminderHeading(draft, remindersOpen.value) { remindersOpen.value = !remindersOpen.value }
    if (remindersOpen.value) {
        // onSave copies the draft into submitted before launching, so edits made during the save
        // do not change what is sent. Controls are disabled for a service with no expiration.
        ServicePreferencesEditor(
            draft = draft,
            saving = savingId.value == service.id,
            controlsEnabled = !service.noExpiration,
            message = message,
            onDraft = { draft = it },
            onSave = {
                val submitted = draft
                savingId.value = service.id
                scope.launch { savePreferencesAndReport(token, service, submitted, onChanged, messages, remindersOpen, savingId) }
            },
        )
    } else if (message != null) {
        // A successful save closes the editor, so its outcome shows under the heading.
        Text(message.first, color = if (message.second) MaterialTheme.colorScheme.error else nex5Muted, style = JrType.caption)
    }
}
