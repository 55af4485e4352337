/*
 * Saves one service's reminder preferences through JrApi.savePreferences and records a status
 * message for that service, keyed by its id, as a pair of text and error flag. Success closes the
 * reminders panel and calls onChanged, and an API error stores its message. Any other exception
 * stores a generic retry message, while cancellation is rethrown. savingId is cleared in every
 * outcome.
 */
package com.velvanex.nativepilot

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun savePreferencesAndReport(
    token: String,
    submittedService: JrService,
    submittedDraft: JrReminderDraft,
    onChanged: () -> Unit,
    messages: MutableState<Map<Int, Pair<String, Boolean>>>,
    remindersOpen: MutableState<Boolean>,
    savingId: MutableState<Int?>,
) {
    try {
        when (val result = JrApi.savePreferences(
            token,
            submittedService.serviceKey,
            submittedDraft.enabled,
            submittedDraft.days,
        )) {
            is ApiResult.Success -> {
                // Adding to the map replaces any earlier message for the same service id and
                // leaves the messages of other services untouched.
                messages.value = messages.value + (submittedService.id to ("Preferencias guardadas." to false))
                remindersOpen.value = false
                onChanged()
            }
            is ApiResult.Error -> messages.value = messages.value + (submittedService.id to (result.message to true))
        }
    } catch (error: CancellationException) {
        // Let coroutine cancellation propagate instead of reporting it as a failure.
        throw error
    } catch (_: Exception) {
        messages.value = messages.value + (submittedService.id to (
            "No se pudo confirmar el guardado. Actualiza el servicio e inténtalo otra vez." to true
        ))
    } finally {
        savingId.value = null
    }
}
