/*
 * Shows the account's routers and, when the phone is on one of them, an editor for that router's
 * Wi-Fi names and password. Three triggers drive it. routersLoad refetches the router list from
 * the API. reloadKey reruns the local probe that yields the connected router id and the Wi-Fi
 * reading. A Wi-Fi network callback, registered while the screen is composed, receives those same
 * states and the reload key. RouterWifiEditor keeps its own form, sends edits through
 * submitWifiChanges, and treats a later reading whose names match the pending change as
 * confirmation.
 */
package com.velvanex.nativepilot

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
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
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/**
 * Mi Router: the routers assigned to the account and, on an assigned router's Wi-Fi, its Wi-Fi
 * names and password. Network changes drop the reading and probe the router again.
 */
@Composable
fun RouterScreen(token: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means not loaded and shows the spinner; an empty list means no router is assigned.
    var routers by remember { mutableStateOf<List<JrRouter>?>(null) }
    var routersError by remember { mutableStateOf<String?>(null) }
    // A counter whose only job is to restart the loading effect; Reintentar increments it.
    var routersLoad by remember { mutableIntStateOf(0) }
    // Written only from the probe; null when the probe returns nothing or no identity.
    val connectedRouterId = remember { mutableStateOf<String?>(null) }
    val localWifi = remember { mutableStateOf<LocalWifiInfo?>(null) }
    // A generation counter: each increment reruns the probe, and the editor compares it with a
    // pending change's readGeneration.
    val reloadKey = remember { mutableIntStateOf(0) }
    // Held here so a change waiting for confirmation outlives a reconnection to the router.
    val pending = remember { mutableStateOf<JrPendingWifiChange?>(null) }

    // The error is cleared first, so a retry after a failed first load shows the spinner while
    // routers is still null.
    LaunchedEffect(routersLoad) {
        routersError = null
        when (val result = JrApi.routers(token)) {
            is ApiResult.Success -> routers = result.value
            is ApiResult.Error -> routersError = result.message
        }
    }
    // Both values come from one snapshot; a null snapshot clears both, which hides the editor.
    LaunchedEffect(reloadKey.intValue) {
        val snapshot = JrLocalRouter.probe(context)
        connectedRouterId.value = snapshot?.identity?.routerId
        localWifi.value = snapshot?.wifi
    }
    // Keyed on context; the returned result runs when the context changes or the screen leaves
    // composition.
    DisposableEffect(context) {
        // Without a ConnectivityManager nothing is registered, and readings change only through
        // Actualizar estado.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
            ?: return@DisposableEffect NoOpDisposableEffectResult()
        // One flag per registration, shared by the callback and the disposable result.
        val observing = AtomicBoolean(true)
        val callback = NetworkChangeCallback(scope, observing, connectedRouterId, localWifi, reloadKey)
        // Only Wi-Fi transport networks are requested, so other network changes never reach the
        // callback.
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
            callback,
        )
        NetworkCallbackDisposable(observing, connectivity, callback)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = nex5OrangeSoft) {
            ComposableSingletons.Nex5RouterOverviewKt.routerSetupHeader()
        }
        val list = routers
        val error = routersError
        // The error takes precedence, so a failed retry hides a router list loaded earlier.
        when {
            error != null -> {
                Text(error, color = MaterialTheme.colorScheme.error, style = JrType.body)
                TextButton(onClick = { routersLoad++ }) { Text("Reintentar", style = JrType.label) }
            }
            list == null -> CircularProgressIndicator(color = nex5Orange, modifier = Modifier.align(Alignment.CenterHorizontally))
            list.isEmpty() -> Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = nex5CardSurface) {
                ComposableSingletons.Nex5RouterOverviewKt.noRouterAssigned()
            }
            else -> {
                // Ids are compared ignoring case; with a null connected id nothing matches and no
                // card is marked active. If two routers share an id, the first one wins.
                val connected = list.firstOrNull { it.routerId.equals(connectedRouterId.value, ignoreCase = true) }
                list.forEach { router ->
                    val active = router == connected
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = nex5CardSurface) {
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            JrRouterArtwork(active = active)
                            Spacer(Modifier.width(14.dp))
                            Column(Modifier.weight(1f)) {
                                Text(router.alias.ifBlank { router.name }, color = nex5Text, style = JrType.itemTitle)
                                Text("${router.model} · ${router.routerId}", color = nex5Muted, style = JrType.caption)
                                if (active) Text("Conectado a este router", color = nex5Accent, style = JrType.label)
                            }
                        }
                    }
                }
                val wifi = localWifi.value
                // The editor needs both a matched router and a Wi-Fi reading; if either is
                // missing, the empty overview shows instead.
                if (connected == null || wifi == null) {
                    Nex5RouterEmptyOverview()
                } else {
                    RouterWifiEditor(token, connected, wifi, reloadKey, pending)
                }
            }
        }
    }
}

/**
 * The connected router's Wi-Fi: its names, password state and the editor. A later reading whose
 * names match the pending change confirms it.
 */
@Composable
private fun RouterWifiEditor(
    token: String,
    router: JrRouter,
    wifi: LocalWifiInfo,
    reloadKey: MutableIntState,
    pending: MutableState<JrPendingWifiChange?>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on routerId: switching routers starts a fresh form from the current names, while new
    // readings for the same router go through observe below.
    val editor = remember(router.routerId) { mutableStateOf(JrWifiEditorState.from(wifi.ssid24, wifi.ssid5)) }
    val message = remember { mutableStateOf("") }
    val isError = remember { mutableStateOf(false) }
    val passwordVisible = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Read at composition; the confirmation check and the save both use it, so a save carries the
    // generation of the reading it was made against.
    val generation = reloadKey.intValue
    // Reruns on each new reading; the form gets the reading through observe before the pending
    // change is checked.
    LaunchedEffect(wifi) {
        editor.value = editor.value.observe(wifi.ssid24, wifi.ssid5)
        val change = pending.value
        // Only a reading newer than the change can confirm it; for example, a change recorded at
        // generation 3 is confirmed by a matching probe at 4 or later, never by one at 3.
        if (change != null && generation > change.readGeneration && change.namesMatch(wifi.ssid24, wifi.ssid5)) {
            pending.value = null
            isError.value = false
            message.value = "El router confirmó los cambios."
        }
    }
    val state = editor.value
    // Recomputed on every recomposition from the current form; the button's enabled state and the
    // save both use it.
    val changes = state.changes()
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = nex5CardSurface) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Tu Wi-Fi", color = nex5Text, style = JrType.itemTitle)
            Text("2.4 GHz: ${wifi.ssid24}", color = nex5Text, style = JrType.body)
            Text("5 GHz: ${wifi.ssid5}", color = nex5Text, style = JrType.body)
            // Two independent flags joined into one caption; for example, configured but unsynced
            // reads "Contraseña configurada · no sincronizada".
            Text(
                (if (wifi.passwordConfigured) "Contraseña configurada" else "Sin contraseña") +
                    (if (wifi.synced) " · sincronizada" else " · no sincronizada"),
                color = nex5Muted,
                style = JrType.caption,
            )
            // The per-band switch appears only when the router allows separate names; otherwise
            // the fields follow state.unified as it stands.
            if (router.wifiSeparateSsids) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Un nombre por frecuencia", color = nex5Text, style = JrType.label, modifier = Modifier.weight(1f))
                    // Checked means separate names, the inverse of unified.
                    Switch(checked = !state.unified, onCheckedChange = { editor.value = state.copy(unified = !it) }, enabled = !saving.value)
                }
            }
            if (state.unified) {
                OutlinedTextField(state.commonSsid, { editor.value = state.copy(commonSsid = it) }, label = { Text("Nombre Wi-Fi") }, singleLine = true, enabled = !saving.value, modifier = Modifier.fillMaxWidth())
            } else {
                OutlinedTextField(state.ssid24, { editor.value = state.copy(ssid24 = it) }, label = { Text("Nombre 2.4 GHz") }, singleLine = true, enabled = !saving.value, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(state.ssid5, { editor.value = state.copy(ssid5 = it) }, label = { Text("Nombre 5 GHz") }, singleLine = true, enabled = !saving.value, modifier = Modifier.fillMaxWidth())
            }
            OutlinedTextField(
                state.password,
                { editor.value = state.copy(password = it) },
                label = { Text("Contraseña nueva") },
                singleLine = true,
                enabled = !saving.value,
                visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                        Icon(
                            if (passwordVisible.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                            contentDescription = if (passwordVisible.value) "Ocultar contraseña" else "Mostrar contraseña",
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            if (message.value.isNotEmpty()) {
                Text(message.value, color = if (isError.value) MaterialTheme.colorScheme.error else nex5Muted, style = JrType.body)
            }
            // Saving is set before the launch so the form disables; the lambda captures this
            // composition's changes, state and generation, not later edits.
            Button(
                onClick = {
                    saving.value = true
                    message.value = ""
                    isError.value = false
                    scope.launch {
                        // The outcome reaches the screen only through the states passed here.
                        submitWifiChanges(token, router, changes, context, state, generation, isError, message, pending, editor, passwordVisible, saving)
                    }
                },
                enabled = !saving.value && changes.hasChanges,
                modifier = Modifier.fillMaxWidth(),
                colors = nex5ButtonColors(),
            ) { Text(if (saving.value) "Guardando…" else "Guardar cambios", style = JrType.button) }
            // Reruns only the local probe; the router list is not refetched.
            TextButton(onClick = { reloadKey.intValue++ }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Actualizar estado", style = JrType.label)
            }
        }
    }
}
