/*
 * Formats reminder days for chips and a summary, toggles days of a JrReminderDraft within a fixed
 * set of choices, and picks a help-service key.
 */
package com.velvanex.nativepilot

/** Recordatorios y servicio de ayuda. */

val nex5ReminderChoices = listOf(7, 3, 1, 0)

fun nex5ReminderChipLabel(day: Int): String = when (day) {
    0 -> "El mismo día"
    else -> jrReminderDayLabel(day)
}

/**
 * Days are listed largest first, so {1, 7} gives the 7 label, then the 1 label.
 */
fun nex5ReminderSummary(draft: JrReminderDraft): String = when {
    !draft.enabled -> "Desactivados"
    draft.days.isEmpty() -> "Sin días seleccionados"
    else -> draft.days.sortedDescending().joinToString(" · ", transform = ::nex5ReminderChipLabel)
}

/**
 * A disabled draft or an unlisted day, such as 5, returns the draft unchanged; otherwise the day
 * is removed if present, else added.
 */
fun nex5ToggleReminder(draft: JrReminderDraft, day: Int): JrReminderDraft =
    if (!draft.enabled || day !in nex5ReminderChoices) draft else draft.copy(
        days = if (draft.days.contains(day)) draft.days - day else draft.days + day,
    )

fun nex5HelpService(options: List<Pair<String, String>>, requested: String?): String {
    // Falls back to the first option's key, or an empty string when there are no options.
    return options.firstOrNull { it.first == requested }?.first ?: options.firstOrNull()?.first.orEmpty()
}
