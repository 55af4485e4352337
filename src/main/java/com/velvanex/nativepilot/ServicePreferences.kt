/*
 * Picks the service matching preferredId, else the first, or null when empty, and words reminder
 * offsets.
 */
package com.velvanex.nativepilot

fun jrSelectedService(
    services: List<JrService>,
    preferredId: Int?
): JrService? = services.firstOrNull { preferredId != null && it.id == preferredId } ?: services.firstOrNull()

fun jrReminderDayLabel(day: Int): String = when (day) {
    0 -> "El día del vencimiento"
    1 -> "1 día antes"
    else -> "$day días antes"
}
