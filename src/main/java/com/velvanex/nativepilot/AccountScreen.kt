/*
 * Shows the signed-in customer's name, client number and phone, a switch for important messages,
 * an entry to those messages with an unread badge, and a logout button. The switch works through
 * three remembered values: the checked state, an error text and a saving flag. A toggle sets
 * saving, clears the error and then launches accountMessagesToggleAction with all three, in the
 * screen's coroutine scope. The switch stays disabled while saving is true. Opening messages,
 * refreshing data and logging out are left to the callbacks the caller passes in.
 */
package com.velvanex.nativepilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Cuenta: the customer's data, the important-messages preference and the way to those messages,
 * and logout.
 */
@Composable
fun AccountScreen(
    data: BootstrapData,
    token: String,
    onOpenImportantMessages: () -> Unit,
    onDataChanged: () -> Unit,
    onLogout: () -> Unit,
) {
    // The toggle's save runs in this composition-bound scope, so leaving the screen cancels a save
    // still in flight.
    val scope = rememberCoroutineScope()
    // Follows the server's value on each refresh; a failed save leaves it as it was.
    val messagesEnabled = remember(data.importantMessagesEnabled) { mutableStateOf(data.importantMessagesEnabled) }
    // Null hides the line under the switch; any text is shown there in the theme's error colour.
    val messagesPreferenceError = remember { mutableStateOf<String?>(null) }
    // True while a save runs; it disables the switch so a second toggle cannot start a parallel
    // save.
    val savingMessagesPreference = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        JrPageTitle("Cuenta")
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = nex5CardSurface) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The phone is nullable; a null phone shows the fallback text instead of an empty
                // line.
                Text(data.customer.name, color = nex5Text, style = JrType.itemTitle)
                Text("Cliente #${data.customer.id}", color = nex5Muted, style = JrType.body)
                Text(data.customer.phone ?: "Sin teléfono registrado", color = nex5Muted, style = JrType.body)
            }
        }
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = nex5CardSurface) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Recibir mensajes importantes", color = nex5Text, style = JrType.label)
                        Text("Avisos de Nex5 sobre tu cuenta y tus servicios", color = nex5Muted, style = JrType.caption)
                    }
                    Spacer(Modifier.width(10.dp))
                    // This lambda never writes messagesEnabled itself, so the switch only moves
                    // when that state changes; it hands the requested value and all three states
                    // to the action.
                    Switch(
                        checked = messagesEnabled.value,
                        onCheckedChange = { enabled ->
                            savingMessagesPreference.value = true
                            messagesPreferenceError.value = null
                            scope.launch {
                                accountMessagesToggleAction(token, enabled, onDataChanged, messagesEnabled, messagesPreferenceError, savingMessagesPreference)
                            }
                        },
                        enabled = !savingMessagesPreference.value,
                    )
                }
                messagesPreferenceError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = JrType.caption) }
            }
        }
        // The whole card is the click target and only calls the callback; it does not mark
        // anything read.
        Surface(onClick = onOpenImportantMessages, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = nex5CardSurface) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Mensajes importantes", color = nex5Text, style = JrType.itemTitle, modifier = Modifier.weight(1f))
                // The badge appears only for a count above zero; zero or a negative count shows no
                // badge.
                if (data.unreadImportantMessages > 0) {
                    Badge(containerColor = nex5Orange, contentColor = nex5Ink) { Text(data.unreadImportantMessages.toString()) }
                }
                Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = nex5Muted)
            }
        }
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Cerrar sesión", style = JrType.label) }
    }
}
