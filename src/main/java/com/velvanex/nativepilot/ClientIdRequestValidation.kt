/*
 * Normalizes name and client-ID input, and validates first name, last name and phone, turning a
 * phone into "+1" plus ten digits or returning a Spanish error message.
 */
package com.velvanex.nativepilot

import java.util.Locale

object ClientIdRequestValidation {
    fun nameInput(value: String): String = value.trim().take(60)

    fun clientIdInput(value: String): String =
        value.filterNot(Char::isWhitespace).uppercase(Locale.ROOT).take(80)

    fun phone(value: String): String? {
        if (!Regex("[+0-9() .-]{7,25}").matches(value)) return null
        // Strip a leading country code "1" from 11-digit numbers
        val digits = value.filter(Char::isDigit).let { raw ->
            if (raw.length == 11 && raw.startsWith("1")) raw.drop(1) else raw
        }
        // Example: "1 312 456 7890" gives the digits 13124567890, which drop the leading 1 and
        // become "+13124567890"; the area and exchange codes must start with 2–9.
        return if (Regex("[2-9][0-9]{2}[2-9][0-9]{6}").matches(digits)) "+1$digits" else null
    }

    fun error(first: String, last: String, phone: String): String? = when {
        // Each name must start with a letter or mark and be at most 60 characters after trimming.
        !Regex("[\\p{L}\\p{M}][\\p{L}\\p{M} .’'-]{0,59}").matches(first.trim()) ||
            !Regex("[\\p{L}\\p{M}][\\p{L}\\p{M} .’'-]{0,59}").matches(last.trim()) ->
            "Revisa tu nombre y apellido."
        phone(phone) == null -> "Escribe un teléfono válido de 10 dígitos."
        else -> null
    }
}
