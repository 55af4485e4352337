/*
 * Logs out on the server when a token exists, then clears every stored preference, not just the
 * token, and resets both Compose states.
 */
package com.velvanex.nativepilot

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal suspend fun nativeAppLogout(
  current: String?,
  prefs: SharedPreferences,
  token: MutableState<String?>,
  data: MutableState<BootstrapData?>,
) {
  if (current != null) {
    JrApi.logout(current)
  }

  prefs.edit().clear().apply()
  token.value = null
  data.value = null
}
