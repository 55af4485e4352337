/*
 * Shows a fixed empty state for the Nex5 router: two full-width rounded cards stacked in a column,
 * a tinted prompt to connect the router above a muted placeholder line. It takes no parameters and
 * reads no state, so its output never varies.
 */
package com.velvanex.nativepilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun Nex5RouterEmptyOverview() {
    // spacedBy puts 16 dp only between the two cards, not before or after them; Start alignment
    // has no visible effect because both cards fill the width.
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Empty-state status card.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = nex5OrangeSoft,
        ) {
            // Padding sits on the Text inside the Surface, so the 16 dp inset falls within the
            // tinted card.
            Text(
                text = "Conecta tu router Nex5 para ver el estado.",
                style = MaterialTheme.typography.bodyMedium,
                color = nex5MidnightInk,
                modifier = Modifier.padding(16.dp),
            )
        }
        // Static placeholder card.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = nex5CardSurface,
        ) {
            // Text shows the leading "# " literally, since it does no Markdown parsing.
            Text(
                text = "# Preparando tu Nex5…",
                style = MaterialTheme.typography.bodySmall,
                color = nex5MutedInk,
                modifier = Modifier.padding(16.dp),
            )
        }
    }
}
