/*
 * Requests a renewal payment URL for the service and option mode and opens it with an ACTION_VIEW
 * intent. The outcome is reported through the shared message state, and busy is cleared on every
 * exit path.
 */
package com.velvanex.nativepilot

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun openRenewalPayment(
    token: String,
    service: JrService,
    option: Nex5PaymentOption,
    context: Context,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        when (val result = JrApi.renewal(token, service.serviceKey, option.mode)) {
            is ApiResult.Success -> {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.value)))
                message.value = null
            }
            is ApiResult.Error -> message.value = result.message
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates instead of becoming the generic error.
        throw e
    } catch (_: Exception) {
        message.value = "No pudimos abrir el pago. Intenta otra vez."
    } finally {
        busy.value = false
    }
}
