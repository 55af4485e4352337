/*
 * Renders the reminder section of a service screen: a full-width heading that summarises the
 * current draft and shows whether the section is expanded, plus an editor for that draft. Neither
 * composable keeps state of its own. The caller supplies the draft, the expanded flag, the saving
 * flag and any status message, and it receives every edit back. Each edit builds a new draft from
 * the one passed in and hands it to onDraft, so nothing on screen changes until the caller passes
 * the updated draft back down. Saving goes through onSave, and the saving flag locks the controls
 * until the caller clears it.
 */
package com.velvanex.nativepilot

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * The whole row is a single TextButton, so a tap anywhere on it calls onToggle. Whether open
 * actually flips is up to the caller.
 */
@Composable
internal fun Nex5ReminderHeading(
    draft: JrReminderDraft,
    open: Boolean,
    onToggle: () -> Unit,
) {
    Column {
        HorizontalDivider(color = Color(0xFFE5E9EB))
        // The stateDescription tells screen readers whether the section is open or closed, since
        // both icons are decorative and have no content description.
        TextButton(
            onClick = onToggle,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp)
                .semantics { stateDescription = if (open) "Abierto" else "Cerrado" },
            contentPadding = PaddingValues(vertical = 10.dp),
            colors = ButtonDefaults.textButtonColors(contentColor = nex5Muted),
        ) {
            Icon(
                imageVector = Icons.Rounded.NotificationsNone,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(9.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text("Recordatorios", color = nex5Text, style = JrType.label)
                // No color is set here, so the summary takes the TextButton's content color,
                // nex5Muted. The title above overrides that with nex5Text.
                Text(
                    nex5ReminderSummary(draft),
                    style = JrType.caption,
                )
            }
            // The arrow points down while the section is open and right while it is closed.
            Icon(
                if (open) {
                    Icons.Rounded.KeyboardArrowDown
                } else {
                    Icons.Rounded.ChevronRight
                },
                contentDescription = null,
                modifier = Modifier.size(28.dp),
            )
        }
    }
}

/**
 * Three flags decide which controls respond. controlsEnabled and saving lock every control, and
 * the day chips additionally need draft.enabled to be true.
 */
@Composable
internal fun ServicePreferencesEditor(
    draft: JrReminderDraft,
    saving: Boolean,
    controlsEnabled: Boolean,
    message: Pair<String, Boolean>?,
    onDraft: (JrReminderDraft) -> Unit,
    onSave: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Recibir recordatorios",
                    color = nex5Text,
                    style = JrType.label,
                )
                Text(
                    "Recibe un aviso el día del recordatorio",
                    color = nex5Muted,
                    style = JrType.caption,
                )
            }
            Spacer(Modifier.width(10.dp))
            // Toggling copies the draft with only enabled changed, so the selected days are kept
            // when reminders are switched off and back on. The draft is a remember key, so the
            // lambda is rebuilt after every edit and never copies a stale draft.
            Switch(
                checked = draft.enabled,
                onCheckedChange = remember(onDraft, draft) {
                    { checked -> onDraft(draft.copy(enabled = checked)) }
                },
                enabled = controlsEnabled && !saving,
                modifier = Modifier.semantics { contentDescription = "Recibir recordatorios" },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = nex5Orange,
                    checkedBorderColor = nex5Orange,
                    uncheckedThumbColor = Color(0xFF87969D),
                    uncheckedTrackColor = Color.White,
                    uncheckedBorderColor = Color(0xFFD7DFE1),
                ),
            )
        }
        Text("Cuándo recordarme", color = nex5Text, style = JrType.caption)
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // Choices are laid out two per row. With five choices the rows hold 2, 2 and 1, and
            // the single chip in the last row takes all of that row's weight.
            nex5ReminderChoices.chunked(2).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { day ->
                        val selected = day in draft.days
                        // When reminders are off, the chips are disabled rather than cleared, so
                        // draft.days keeps its contents. Each tap passes the current draft and
                        // that chip's day to nex5ToggleReminder and hands the result to onDraft.
                        FilterChip(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 44.dp),
                            selected = selected,
                            enabled = draft.enabled && controlsEnabled && !saving,
                            onClick = remember(onDraft, draft, day) {
                                { onDraft(nex5ToggleReminder(draft, day)) }
                            },
                            label = {
                                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                    Text(
                                        nex5ReminderChipLabel(day),
                                        style = JrType.caption,
                                    )
                                }
                            },
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(
                                1.dp,
                                if (selected) nex5Accent else Color(0xFFD7DFE1),
                            ),
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = Color.White,
                                labelColor = nex5Text,
                                selectedContainerColor = nex5OrangeSoft,
                                selectedLabelColor = nex5Accent,
                            ),
                        )
                    }
                }
            }
        }
        // The message pairs its text with an error flag. When the flag is true the text uses the
        // theme's error color, and when it is false it uses nex5Muted.
        if (message != null) {
            Text(
                message.first,
                color = if (message.second) MaterialTheme.colorScheme.error else nex5Muted,
                style = JrType.caption,
            )
        }
        // The button is disabled while saving is true, so a second tap cannot start another save
        // before the caller resets the flag.
        Button(
            onClick = onSave,
            enabled = controlsEnabled && !saving,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = nex5Orange,
                contentColor = nex5Ink,
            ),
        ) {
            if (saving) {
                // The spinner reads LocalContentColor, which inside this button is nex5Ink, so it
                // matches the label next to it. The spacer that follows it appears only while
                // saving.
                CircularProgressIndicator(
                    color = LocalContentColor.current,
                    strokeWidth = 2.dp,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(9.dp))
            }
            Text(
                if (saving) "Guardando…" else "Guardar preferencias",
                style = JrType.button,
            )
        }
    }
}
