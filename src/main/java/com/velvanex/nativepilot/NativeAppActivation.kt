/*
 * Exchanges an activation code for a token and bootstrap data. On success it stores the token
 * under "token" in preferences and publishes both into Compose state. On an error result, only the
 * error message is set. The loading flag brackets the whole call.
 */
package com.velvanex.nativepilot

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal suspend fun nativeAppActivation(
  code: String,
  prefs: SharedPreferences,
  activationLoading: MutableState<Boolean>,
  error: MutableState<String?>,
  data: MutableState<BootstrapData?>,
  token: MutableState<String?>,
) {
  activationLoading.value = true
  // Cleared first so a message from an earlier attempt doesn't linger while this one runs.
  error.value = null
  when (val result = JrApi.activate(code)) {
    is ApiResult.Success -> {
      prefs.edit().putString("token", result.value.token).apply()
      data.value = result.value.bootstrap
      token.value = result.value.token
    }
    is ApiResult.Error -> error.value = result.message
  }
  activationLoading.value = false
}
