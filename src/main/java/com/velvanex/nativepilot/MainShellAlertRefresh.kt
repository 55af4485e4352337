/*
 * Marks the alert read on the server, then runs the refresh callback only if that call didn't
 * throw; other failures are swallowed, while cancellation is rethrown.
 */
package com.velvanex.nativepilot

import java.util.concurrent.CancellationException

internal suspend fun mainShellAlertRefresh(token: String, alert: JrAlert, onRefresh: () -> Unit) {
  try {
    JrApi.readAlert(token, alert.id)
  } catch (error: CancellationException) {
    throw error
  } catch (error: Exception) {
    return
  }

  try {
    onRefresh()
  } catch (error: CancellationException) {
    throw error
  } catch (error: Exception) {
  }
}
