/*
 * Renders the welcome screen over a cropped background image: a logo, then a card holding either
 * the activation form or the Client ID request form. ActivationScreen keeps the typed code and
 * which form is open in rememberSaveable state, so both survive a configuration change. Loading
 * and error come from the caller, who runs the activation through onActivate. ClientIdRequestForm
 * checks its fields with ClientIdRequestValidation and then launches submitClientIdRequest,
 * passing its states so that call can report back through sent, error and sending. Going back to
 * activation removes the request form from composition, which drops its plain remember state,
 * request id included.
 */
package com.velvanex.nativepilot

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Welcome screen: activation with a client code, or the form that asks for one.
 */
@Composable
fun ActivationScreen(loading: Boolean, error: String?, onActivate: (String) -> Unit) {
    // Saveable, so the typed code is kept across rotation.
    var code by rememberSaveable { mutableStateOf("") }
    // Chooses what the card shows; saveable so an open request form stays open after rotation.
    var requesting by rememberSaveable { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        Image(painterResource(R.drawable.nex5_welcome_background), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Column(
            Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState()).padding(26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Width is capped at 270dp and height follows from the fixed ratio; at 270dp wide the
            // logo is about 76dp tall.
            Image(painterResource(R.drawable.nex5_welcome_logo), "Nex5", Modifier.widthIn(max = 270.dp).fillMaxWidth().aspectRatio(3.547553f))
            Spacer(Modifier.height(30.dp))
            // The card is at most 400dp wide, white at 95% opacity over the background.
            Surface(Modifier.widthIn(max = 400.dp).fillMaxWidth(), RoundedCornerShape(24.dp), Color.White.copy(alpha = .95f)) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    if (requesting) {
                        ClientIdRequestForm(onClose = { requesting = false })
                    } else {
                        Text("Bienvenido", color = nex5Text, style = JrType.sectionTitle)
                        Text("Escribe el Client ID de tu cuenta para activar la app.", color = nex5Muted, style = JrType.body)
                        // Locked while loading, so the code cannot change under an activation in
                        // progress.
                        OutlinedTextField(
                            code,
                            { code = it },
                            label = { Text("Client ID") },
                            singleLine = true,
                            enabled = !loading,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Enabled only when not loading and the code holds at least one
                        // non-whitespace character; the code is passed as typed, without trimming.
                        Button(
                            onClick = { onActivate(code) },
                            enabled = !loading && code.isNotBlank(),
                            modifier = Modifier.fillMaxWidth(),
                            colors = nex5ButtonColors(),
                        ) { Text(if (loading) "Activando…" else "Activar", style = JrType.button) }
                        // The error comes from the caller; null shows nothing.
                        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = JrType.body) }
                        TextButton(onClick = { requesting = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                            Text("Solicitar Client ID", style = JrType.label)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Asks for a Client ID. The request id stays the same for the life of the form, so a resend after
 * a failure is the same request to the server.
 */
@Composable
private fun ClientIdRequestForm(onClose: () -> Unit) {
    // Plain remember, not saveable: these fields reset whenever the form leaves composition or the
    // activity is recreated.
    val firstName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    // Phone is a delegated local because only its normalised string is sent, while the name states
    // themselves are passed to submitClientIdRequest.
    var phone by remember { mutableStateOf("") }
    // Created once per form instance; closing and reopening the form yields a new id.
    val requestId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Once true, the fields and the send button are replaced by the confirmation note.
    val sent = remember { mutableStateOf(false) }
    // An empty string, not null, means no error here, checked with isNotEmpty below.
    val error = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Text("Solicitar Client ID", color = nex5Text, style = JrType.sectionTitle)
    if (sent.value) {
        JrHelpNote("Solicitud enviada", "Te contactaremos al teléfono que indicaste con tu Client ID.")
    } else {
        OutlinedTextField(firstName.value, { firstName.value = it }, label = { Text("Nombre") }, singleLine = true, enabled = !sending.value, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(lastName.value, { lastName.value = it }, label = { Text("Apellido") }, singleLine = true, enabled = !sending.value, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            phone,
            { phone = it },
            label = { Text("Teléfono") },
            singleLine = true,
            enabled = !sending.value,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, style = JrType.body)
        // Validation runs on the raw field values; a non-null result is the text to show, and
        // nothing is sent.
        Button(
            onClick = {
                val invalid = ClientIdRequestValidation.error(firstName.value, lastName.value, phone)
                if (invalid != null) {
                    error.value = invalid
                } else {
                    // The error is cleared and sending set before the launch, so the fields and
                    // button disable without waiting for the coroutine to start.
                    error.value = ""
                    sending.value = true
                    scope.launch {
                        // The !! relies on phone() returning non-null whenever error() returned
                        // null for the same input; a change that breaks that pairing would throw
                        // here.
                        submitClientIdRequest(ClientIdRequestValidation.phone(phone)!!, firstName, lastName, requestId, sent, error, sending)
                    }
                }
            },
            enabled = !sending.value,
            modifier = Modifier.fillMaxWidth(),
            colors = nex5ButtonColors(),
        ) { Text(if (sending.value) "Enviando…" else "Enviar solicitud", style = JrType.button) }
    }
    // Shown in both states, so the user can leave before or after sending.
    TextButton(onClick = onClose) { Text("Volver a activar", style = JrType.label) }
}
