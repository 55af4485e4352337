/*
 * Submits a support ticket through JrApi.createTicket using the current form state, then reports
 * the outcome through message and messageIsError. On success it shows the new ticket code, clears
 * only the description, reloads tickets through loadTickets on the given scope and calls
 * onChanged. On an API error the form is left as it was. submitting is set back to false in every
 * outcome, including when the call throws.
 */
package com.velvanex.nativepilot

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun createSupportTicket(
    token: String,
    ticketServiceKey: String,
    onChanged: () -> Unit,
    category: MutableState<String>,
    priority: MutableState<String>,
    description: MutableState<String>,
    serviceKey: MutableState<String>,
    tvVariant: MutableState<String>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    scope: CoroutineScope,
    loadingTickets: MutableState<Boolean>,
    tickets: MutableState<List<JrTicket>>,
    submitting: MutableState<Boolean>,
) {
    try {
        // The TV variant is sent only when serviceKey is "tv"; for any other service that argument
        // is null.
        when (val result = JrApi.createTicket(
            token,
            ticketServiceKey,
            category.value,
            priority.value,
            description.value,
            tvVariant.value.takeIf { serviceKey.value == "tv" },
        )) {
            is ApiResult.Success -> {
                message.value = "Ticket ${result.value.ticketCode} creado."
                messageIsError.value = false
                description.value = ""
                scope.loadTickets(token, loadingTickets, tickets, message, messageIsError)
                onChanged()
            }
            is ApiResult.Error -> {
                message.value = result.message
                messageIsError.value = true
            }
        }
    } finally {
        submitting.value = false
    }
}
