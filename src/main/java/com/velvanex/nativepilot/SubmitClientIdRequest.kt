package com.velvanex.nativepilot

import androidx.compose.runtime.MutableState

// Invia la richiesta di Client ID: in caso di successo imposta `sent`, altrimenti
// riporta il messaggio d'errore in `error`.
internal suspend fun submitClientIdRequest(
    normalizedPhone: String,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    requestId: MutableState<String>,
    sent: MutableState<Boolean>,
    error: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    // Exceptions from the call are not caught here; they propagate after sending is reset.
    try {
        // Names are trimmed, while phone and request ID are sent unchanged.
        when (val result = JrApi.requestClientId(
            firstName.value.trim(),
            lastName.value.trim(),
            normalizedPhone,
            requestId.value,
        )) {
            is ApiResult.Success -> sent.value = true
            is ApiResult.Error -> error.value = result.message
        }
    } finally {
        // Anche in caso di eccezione o annullamento l'invio risulta concluso.
        sending.value = false
    }
}
