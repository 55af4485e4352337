/*
 * Builds a support-ticket form and the customer's ticket list on one scrolling screen. The form
 * picks a service, then a category from that service's ticket categories, a priority and, for TV,
 * a variant; Enviar hands the form state to createSupportTicket in a coroutine. Tickets load once
 * per token through loadTickets. loadTickets launches inside the caller's scope and writes into
 * loading, list and message states that both the form and the list read. A focus key from an
 * outage report reselects the service whenever it changes, and a WhatsApp button opens a chat as
 * an alternative.
 */
package com.velvanex.nativepilot

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Soporte: a new ticket for one of the customer's services, and the customer's tickets.
 * focusServiceKey (from "Reportar avería") preselects that service.
 */
@Composable
fun SupportScreen(data: BootstrapData, token: String, onChanged: () -> Unit, focusServiceKey: String?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val services = jrTicketServiceOptions(data.services, data.ticketCategories)
    // Remembered once, so the effect below re-applies the focus key each time it changes. Later
    // changes to the options alone do not reset the choice.
    val serviceKey = remember { mutableStateOf(nex5HelpService(services, focusServiceKey)) }
    LaunchedEffect(focusServiceKey) { if (focusServiceKey != null) serviceKey.value = nex5HelpService(services, focusServiceKey) }
    // The selected key is mapped before the lookup. A service with no categories gives an empty
    // list, which leaves category empty and Enviar disabled.
    val categories = data.ticketCategories[jrTicketServiceKey(serviceKey.value)].orEmpty()
    // Keyed by the category list, so a new list, such as after a service switch, resets the choice
    // to its first entry.
    val category = remember(categories) { mutableStateOf(categories.firstOrNull()?.key.orEmpty()) }
    // The first priority the server offers, or normal when it offers none.
    val priority = remember { mutableStateOf(data.priorities.firstOrNull()?.key ?: "normal") }
    val tvVariant = remember { mutableStateOf("aftershocktv") }
    val description = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val messageIsError = remember { mutableStateOf(false) }
    val loadingTickets = remember { mutableStateOf(true) }
    val tickets = remember { mutableStateOf<List<JrTicket>>(emptyList()) }
    val submitting = remember { mutableStateOf(false) }
    // loadTickets launches a child of this effect's scope. A token change or leaving the screen
    // cancels a load in progress, and a new token loads again.
    LaunchedEffect(token) { loadTickets(token, loadingTickets, tickets, message, messageIsError) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        JrSupportHero()
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = nex5CardSurface) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                JrDropdownField(
                    label = "Servicio",
                    selectedLabel = services.firstOrNull { it.first == serviceKey.value }?.second ?: "Elige un servicio",
                    options = services,
                    selectedKeys = setOf(serviceKey.value),
                ) { serviceKey.value = it }
                JrDropdownField(
                    label = "Categoría",
                    selectedLabel = categories.firstOrNull { it.key == category.value }?.label ?: "Elige una categoría",
                    options = categories.map { it.key to it.label },
                    selectedKeys = setOf(category.value),
                ) { category.value = it }
                JrDropdownField(
                    label = "Prioridad",
                    selectedLabel = jrTicketPriorityLabel(priority.value),
                    options = data.priorities.map { it.key to jrTicketPriorityLabel(it.key, it.label) },
                    selectedKeys = setOf(priority.value),
                ) { priority.value = it }
                // Compares the raw selection, not the mapped key. The variant keeps its value
                // while hidden.
                if (serviceKey.value == "tv") {
                    JrDropdownField(
                        label = "Tipo de TV",
                        selectedLabel = jrServiceLabel(tvVariant.value, tvVariant.value),
                        options = listOf("aftershocktv", "elitetv").map { it to jrServiceLabel(it, it) },
                        selectedKeys = setOf(tvVariant.value),
                    ) { tvVariant.value = it }
                }
                OutlinedTextField(
                    description.value,
                    { description.value = it },
                    label = { Text("Descripción") },
                    enabled = !submitting.value,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 110.dp),
                )
                if (message.value.isNotEmpty()) {
                    Text(message.value, color = if (messageIsError.value) MaterialTheme.colorScheme.error else nex5Accent, style = JrType.body)
                }
                // Enabled only with a category chosen, a non-blank description and no send in
                // progress. submitting is set before the launch, so the button disables at once.
                Button(
                    onClick = {
                        submitting.value = true
                        scope.launch {
                            // Gets both the mapped service key for the request and the raw
                            // selection state, along with the form states, this scope and the
                            // ticket-list states that loadTickets takes.
                            createSupportTicket(
                                token, jrTicketServiceKey(serviceKey.value), onChanged, category, priority, description, serviceKey,
                                tvVariant, message, messageIsError, scope, loadingTickets, tickets, submitting,
                            )
                        }
                    },
                    enabled = !submitting.value && description.value.isNotBlank() && category.value.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                    colors = nex5ButtonColors(),
                ) { Text(if (submitting.value) "Enviando…" else "Enviar", style = JrType.button) }
            }
        }
        Text("Tus tickets", color = nex5Text, style = JrType.sectionTitle)
        // The spinner shows only while loading with nothing listed, so a reload keeps existing
        // tickets on screen without it.
        if (loadingTickets.value && tickets.value.isEmpty()) CircularProgressIndicator(color = nex5Orange)
        // Shown only after a load ends empty. That includes a failed first load, whose error
        // appears in the form card.
        if (!loadingTickets.value && tickets.value.isEmpty()) JrHelpNote(text = "Aún no tienes tickets.")
        tickets.value.forEach { ticket ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = nex5CardSurface) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${ticket.ticketCode} · ${ticket.serviceLabel}", color = nex5Text, style = JrType.itemTitle)
                    Text("${ticket.categoryLabel} · ${jrTicketPriorityLabel(ticket.priority, ticket.priorityLabel)}", color = nex5Muted, style = JrType.caption)
                    Text(ticket.statusLabel, color = nex5Accent, style = JrType.label)
                    Text(ticket.description, color = nex5Text, style = JrType.body)
                }
            }
        }
        JrHelpNote("¿Prefieres escribirnos?", "También te atendemos por WhatsApp.")
        // runCatching drops the failure when no app can open the link. The number goes into the
        // link as given.
        TextButton(
            onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${data.whatsappNumber}"))) } },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Escribir por WhatsApp", style = JrType.label) }
    }
}

/**
 * Loads the customer's tickets in this scope. A failure shows its message as an error; a success
 * keeps any message already shown (such as the one for a ticket just created).
 */
fun CoroutineScope.loadTickets(
    token: String,
    loading: MutableState<Boolean>,
    tickets: MutableState<List<JrTicket>>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
) {
    launch {
        // Set again on every load and cleared at the end on either outcome.
        loading.value = true
        when (val result = JrApi.tickets(token)) {
            is ApiResult.Success -> tickets.value = result.value
            is ApiResult.Error -> {
                // On error the previous ticket list is kept and only the message changes.
                message.value = result.message
                messageIsError.value = true
            }
        }
        loading.value = false
    }
}
