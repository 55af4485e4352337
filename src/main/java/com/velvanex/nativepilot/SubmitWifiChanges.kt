/*
 * Submits Wi-Fi changes in two steps: the API authorizes them for the router, then the write
 * client applies them using that authorization. Either failure shows its message; success records
 * a pending change tied to the submitted state and generation, clears the typed password and asks
 * the user to reconnect. The saving flag is cleared in every case.
 */
package com.velvanex.nativepilot

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun submitWifiChanges(
    token: String,
    router: JrRouter,
    submitted: JrWifiChanges,
    context: Context?,
    submittedState: JrWifiEditorState,
    submittedGeneration: Int,
    isError: MutableState<Boolean>,
    message: MutableState<String>,
    pending: MutableState<JrPendingWifiChange?>,
    editor: MutableState<JrWifiEditorState>,
    passwordVisible: MutableState<Boolean>,
    saving: MutableState<Boolean>
) {
    try {
        when (val authorized = JrApi.wifiAuthorize(token, router.routerId, submitted)) {
            is ApiResult.Error -> {
                isError.value = true
                message.value = authorized.message
            }

            is ApiResult.Success -> when (
                val result = JrWifiWriteClient.apply(
                    context = context!!,
                    expectedRouterId = router.routerId,
                    auth = authorized.value,
                    changes = submitted
                )
            ) {
                is ApiResult.Error -> {
                    isError.value = true
                    message.value = result.message
                }

                is ApiResult.Success -> {
                    pending.value = JrPendingWifiChange.from(
                        changes = submitted,
                        state = submittedState,
                        generation = submittedGeneration
                    )
                    // Only the password is blanked; the other edited fields stay as they were
                    // sent.
                    editor.value = editor.value.copy(password = "")
                    passwordVisible.value = false
                    message.value = "Cambios aceptados por el router. Vuelve a conectarte con los nuevos datos y actualiza el estado."
                }
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so cancellation propagates instead of being shown as a failed save.
        throw error
    } catch (_: Exception) {
        // Any other throw, including a null context reaching the !! above, ends here with a
        // message asking for a status refresh.
        isError.value = true
        message.value = "No se pudo confirmar la operación. Actualiza el estado antes de volver a guardar."
    } finally {
        saving.value = false
    }
}
