/*
 * Records the band names and edits that a submitted Wi-Fi change should produce, so that later
 * reads can be matched against them.
 */
package com.velvanex.nativepilot

data class JrPendingWifiChange(
    val expected24: String,
    val expected5: String,
    val passwordChanged: Boolean,
    val namesChanged: Boolean,
    val readGeneration: Int,
) {
    fun namesMatch(ssid24: String, ssid5: String): Boolean =
        expected24 == ssid24 && expected5 == ssid5

    companion object {
        /**
         * A shared ssid overrides per-band names, which in turn override the baseline.
         * namesChanged is also true whenever perBand is set.
         */
        fun from(changes: JrWifiChanges, state: JrWifiEditorState, generation: Int): JrPendingWifiChange =
            JrPendingWifiChange(
                expected24 = changes.ssid ?: changes.ssid24 ?: state.baseline24,
                expected5 = changes.ssid ?: changes.ssid5 ?: state.baseline5,
                passwordChanged = changes.password != null,
                namesChanged = changes.ssid != null || changes.perBand,
                readGeneration = generation,
            )
    }
}
