/*
 * Holds a pending Wi-Fi edit in which a null field means unchanged. It checks that edit and
 * renders it either as a request field map or as a JSON body for the router. A change uses one
 * shared name or per-band names, never both. routerBody refuses to build until validationError
 * passes.
 */
package com.velvanex.nativepilot

data class JrWifiChanges(
    val ssid: String? = null,
    val password: String? = null,
    val ssid24: String? = null,
    val ssid5: String? = null,
) {
    /**
     * Any band name switches routerBody to the schema_version 2 layout.
     */
    val perBand: Boolean get() = ssid24 != null || ssid5 != null
    val hasChanges: Boolean get() = ssid != null || perBand || password != null

    fun validationError(): String? {
        if (!hasChanges) return "No hay cambios Wi-Fi para guardar."
        // Example: ssid="Home" plus ssid5="Home5" returns this message.
        if (ssid != null && perBand) return "Elige un nombre com\u00fan o nombres por frecuencia."
        // Null names are skipped, and the checks run in this order, so only the first bad name is
        // reported.
        listOf("Wi-Fi" to ssid, "2.4 GHz" to ssid24, "5 GHz" to ssid5).forEach { (label, value) ->
            if (value != null && !jrWifiNameValid(value)) return "El nombre de $label debe tener entre 1 y 32 caracteres sin acentos."
        }
        if (password != null && !jrWifiAsciiValid(password, 8, 63)) {
            return "La contrase\u00f1a debe tener entre 8 y 63 caracteres sin acentos."
        }
        return null
    }

    /**
     * Only set fields appear, so a change to the password alone yields a map with just the
     * password key.
     */
    fun requestFields(): Map<String, String> = buildMap {
        ssid?.let { put("ssid", it) }
        ssid24?.let { put("ssid_24", it) }
        ssid5?.let { put("ssid_5", it) }
        password?.let { put("password", it) }
    }

    // Hand-built JSON body for the router; keys keep insertion order.
    fun routerBody(): String {
        // Throws IllegalArgumentException on invalid input.
        require(validationError() == null) { "Invalid Wi-Fi changes" }
        val fields = linkedMapOf<String, Any>()
        // Example: ssid5="Casa" alone gives
        // {"schema_version":2,"update_ssid_24":false,"update_ssid_5":true,"update_password":false,"ssid_5":"Casa","apply":true}.
        if (perBand) {
            fields["schema_version"] = 2
            fields["update_ssid_24"] = ssid24 != null
            fields["update_ssid_5"] = ssid5 != null
            fields["update_password"] = password != null
            ssid24?.let { fields["ssid_24"] = it }
            ssid5?.let { fields["ssid_5"] = it }
        } else {
            fields["update_ssid"] = ssid != null
            fields["update_password"] = password != null
            ssid?.let { fields["ssid"] = it }
        }
        password?.let { fields["password"] = it }
        fields["apply"] = true
        // Strings escape only backslash and quote, while Ints and Booleans print as bare literals.
        return fields.entries.joinToString(",", "{", "}") { (key, value) ->
            val rendered = when (value) {
                is String -> "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\""
                else -> value.toString()
            }
            "\"$key\":$rendered"
        }
    }

    /**
     * Compares whole strings exactly, so any difference in key order or escaping fails the match.
     */
    fun matchesAuthorizedBody(body: String): Boolean = validationError() == null && body == routerBody()
    /**
     * Lists only the names of the set fields, never their values.
     */
    override fun toString() = "JrWifiChanges(fields=${requestFields().keys})"
}
