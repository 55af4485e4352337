/*
 * Tracks Wi-Fi name edits against the SSIDs last read from the router. changes reports only the
 * values that differ, and observe merges a newer reading without losing the user's edits; in
 * unified mode one name covers both bands.
 */
package com.velvanex.nativepilot

data class JrWifiEditorState(
    val baseline24: String,
    val baseline5: String,
    val unified: Boolean,
    val commonSsid: String,
    val ssid24: String,
    val ssid5: String,
    val password: String = "",
) {
    /**
     * Unchanged names and an empty password become null; in unified mode commonSsid is dropped
     * only when it matches both baselines.
     */
    fun changes(): JrWifiChanges =
        if (unified) {
            JrWifiChanges(
                commonSsid.takeUnless { it == baseline24 && it == baseline5 },
                password = password.takeIf { it.isNotEmpty() },
            )
        } else {
            JrWifiChanges(
                password = password.takeIf { it.isNotEmpty() },
                ssid24 = ssid24.takeUnless { it == baseline24 },
                ssid5 = ssid5.takeUnless { it == baseline5 },
            )
        }

    /**
     * An untouched state is rebuilt from the new reading but keeps the typed password; otherwise
     * each field still equal to its old baseline follows the new one: with baseline24 A, ssid24 A,
     * ssid5 edited to X and a new reading of B and C, ssid24 becomes B and ssid5 stays X.
     */
    fun observe(new24: String, new5: String): JrWifiEditorState {
        val notEdited =
            unified == (baseline24 == baseline5) &&
                commonSsid == baseline24 &&
                ssid24 == baseline24 &&
                ssid5 == baseline5
        return if (notEdited) {
            from(new24, new5).copy(password = password)
        } else {
            copy(
                baseline24 = new24,
                baseline5 = new5,
                commonSsid = if (commonSsid == baseline24 && (!unified || baseline24 == baseline5)) new24 else commonSsid,
                ssid24 = if (ssid24 == baseline24) new24 else ssid24,
                ssid5 = if (ssid5 == baseline5) new5 else ssid5,
            )
        }
    }

    /**
     * Prints only the unified flag, so the string never contains an SSID or the password.
     */
    override fun toString(): String = "JrWifiEditorState(unified=$unified)"

    companion object {
        /**
         * Both bands start unedited, and unified is set only when both SSIDs are equal.
         */
        fun from(ssid24: String, ssid5: String): JrWifiEditorState =
            JrWifiEditorState(
                baseline24 = ssid24,
                baseline5 = ssid5,
                unified = ssid24 == ssid5,
                commonSsid = ssid24,
                ssid24 = ssid24,
                ssid5 = ssid5,
            )
    }
}
