/*
 * Tracks a user's unsaved reminder edits against the values last read from a service, so that
 * observe can pick up fresh service data while keeping the fields the user changed.
 */
package com.velvanex.nativepilot

data class JrReminderDraft(
    val baselineEnabled: Boolean,
    val baselineDays: Set<Int>,
    val enabled: Boolean = baselineEnabled,
    val days: Set<Int> = baselineDays,
) {
    fun observe(service: JrService): JrReminderDraft {
        val next = from(service)
        return next.copy(
            enabled = if (enabled == baselineEnabled) next.enabled else enabled,
            days = if (days == baselineDays) next.days else days,
        )
    }

    companion object {
        /**
         * Baseline days are the prefs keys whose value is true.
         */
        fun from(service: JrService) = JrReminderDraft(
            baselineEnabled = service.remindersEnabled,
            baselineDays = service.prefs.filterValues { it }.keys.toSet(),
        )
    }
}
