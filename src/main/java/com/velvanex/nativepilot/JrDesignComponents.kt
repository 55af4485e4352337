/*
 * Shared Jetpack Compose building blocks that give the app's screens one look, using the nex5
 * colours and JrType text styles. Most pieces are stateless: they draw only what the caller passes
 * in. The dropdown field is the exception, keeping its own open flag and measured width, while the
 * caller owns the selection, passing in the shown label and selected keys and receiving picked
 * keys through a callback. The hero card accepts any artwork slot, and the support hero fills that
 * slot with the headset illustration.
 */
package com.velvanex.nativepilot

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.HeadsetMic
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

val Nex5Icon = nex5Ink

/**
 * Nex5Icon is the same colour as nex5Ink, so selected and unselected items share icon and text
 * colour and only the orange indicator marks the selected tab.
 */
@Composable
fun JrNavigationColors(): NavigationBarItemColors = NavigationBarItemDefaults.colors(
    selectedIconColor = nex5Ink,
    selectedTextColor = nex5Ink,
    indicatorColor = nex5Orange,
    unselectedIconColor = Nex5Icon, unselectedTextColor = Nex5Icon,
)

/**
 * The caller's action slot is placed at the right end, after the clickable brand area.
 */
@Composable
fun JrBrandHeader(action: @Composable () -> Unit) {
    val context = LocalContext.current
    // White at 87% alpha lets content scrolled beneath the header show through faintly.
    Surface(color = Color.White.copy(alpha = .87f)) {
        Row(
            Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .heightIn(min = 56.dp)
                .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the brand area all width the action leaves, and the 48dp minimum
            // height keeps the tap target usable.
            Row(
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clickable(
                        onClickLabel = "Visitar marca.example",
                        role = Role.Button,
                    ) {
                        // Opens the brand site through an implicit ACTION_VIEW intent, so
                        // whichever app handles web links shows it.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://marca.example")))
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No content description, because the adjacent text already names the brand for
                // accessibility services.
                Image(
                    painterResource(R.drawable.nex5_logo),
                    contentDescription = null,
                    modifier = Modifier
                        .size(42.dp),
                )
                Spacer(Modifier.width(9.dp))
                Text("Marca", color = nex5Text, fontWeight = FontWeight.Bold, style = JrType.brand, modifier = Modifier.weight(1f))
            }
            // The action is laid out after the weighted brand row, so it keeps its natural size.
            action()
        }
    }
}

/**
 * Draws a router from plain boxes in a 76dp square, with antennas, a body and three status dots;
 * active recolours the dots and adds a side dot.
 */
@Composable
fun JrRouterArtwork(active: Boolean, modifier: Modifier = Modifier) {
    val signalColor = if (active) nex5Accent else nex5Muted
    Box(modifier.size(76.dp), contentAlignment = Alignment.TopStart) {
        // Each antenna spans y 32 to 55dp, and the body below spans y 47 to 68dp (76 minus 8
        // padding, 21 high), so the later-drawn body covers the antenna's bottom 8dp.
        Box(Modifier.offset(x = 13.dp, y = 32.dp).size(width = 4.dp, height = 23.dp).background(nex5Ink, RoundedCornerShape(2.dp)))
        Box(Modifier.offset(x = 55.dp, y = 32.dp).size(width = 4.dp, height = 23.dp).background(nex5Ink, RoundedCornerShape(2.dp)))
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 8.dp)
                .size(width = 58.dp, height = 21.dp)
                .background(Color.White, RoundedCornerShape(5.dp))
                .border(3.dp, nex5Ink, RoundedCornerShape(5.dp)),
        ) {
            // Three 3dp dots with 5dp gaps sit at x 9, 17 and 25dp inside the 58dp body.
            Row(Modifier.align(Alignment.CenterStart).padding(start = 9.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                repeat(3) { Box(Modifier.size(3.dp).background(signalColor, CircleShape)) }
            }
        }
        // offset does not change layout size, so this 10dp dot pokes 4dp past the right edge of
        // the 76dp box.
        if (active) {
            Box(Modifier.align(Alignment.CenterEnd).offset(x = 4.dp).size(10.dp).background(nex5Accent, CircleShape))
        }
    }
}

/**
 * A 72dp headset on a 76dp white circle leaves a 2dp ring on each side.
 */
@Composable
fun JrSupportArtwork(modifier: Modifier = Modifier) {
    Box(
        modifier.size(76.dp).background(Color.White, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Rounded.HeadsetMic, contentDescription = null, modifier = Modifier.size(72.dp), tint = nex5Ink)
    }
}

@Composable
fun JrSupportHero() {
    // The artwork slot is used rather than icon, so JrSectionHero draws JrSupportArtwork instead
    // of its own 52dp icon circle.
    JrSectionHero("Te ayudamos", "Cuéntanos qué está pasando y nuestro equipo de soporte te contactará.") {
        JrSupportArtwork()
    }
}

/**
 * The info icon has no description, since the title and text carry the meaning.
 */
@Composable
fun JrHelpNote(title: String? = null, text: String) {
    Surface(shape = RoundedCornerShape(14.dp), color = nex5OrangeSoft) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.Top) {
            Icon(Icons.Rounded.Info, contentDescription = null, modifier = Modifier.size(22.dp), tint = nex5Accent)
            Spacer(Modifier.width(10.dp))
            Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
                // With a null title, both the bold line and its 3dp spacer are skipped, so the
                // body text starts at the top.
                if (title != null) { Text(title, color = nex5Text, fontWeight = FontWeight.Bold, style = JrType.body); Spacer(Modifier.height(3.dp)) }
                Text(text, color = nex5Muted, style = JrType.body)
            }
        }
    }
}

/**
 * Maps raw priority codes to Spanish labels, where "important" and "down" both become "Urgente".
 * Matching is exact and case-sensitive, so "Normal", "" or any unknown code returns fallback.
 */
fun jrTicketPriorityLabel(priority: String, fallback: String = "Normal"): String = when (priority) {
    "normal" -> "Normal"
    "important", "down" -> "Urgente"
    else -> fallback
}

@Composable
fun JrPageTitle(title: String) {
    Text(title, color = nex5Text, style = JrType.pageTitle)
}

@Composable
fun JrSectionHero(
    title: String,
    description: String,
    icon: ImageVector? = null,
    artwork: (@Composable () -> Unit)? = null,
) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = nex5OrangeSoft) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            // Artwork takes precedence when both are given. With neither, nothing is drawn, yet
            // the 14dp spacer below still indents the text.
            when {
                artwork != null -> artwork()
                icon != null -> Box(
                    modifier = Modifier
                        .size(76.dp)
                        .background(Color.White, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(icon, contentDescription = null, modifier = Modifier.size(52.dp), tint = nex5Ink)
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
                Text(title, color = nex5Ink, style = JrType.heroTitle)
                Spacer(Modifier.height(4.dp))
                Text(description, color = nex5Muted, style = JrType.body)
            }
        }
    }
}

/**
 * options holds (key, display) pairs: display is shown in the menu and key is what onSelected
 * receives. selectedLabel is shown as given and is not looked up in options.
 */
@Composable
fun JrDropdownField(
    label: String,
    selectedLabel: String,
    options: List<Pair<String, String>>,
    enabled: Boolean = true,
    selectedKeys: Set<String> = emptySet(),
    multiple: Boolean = false,
    accent: Color = nex5Accent,
    onSelected: (String) -> Unit,
) {
    // Local open flag; it is not saved across configuration changes because it uses remember, not
    // rememberSaveable.
    var expanded by remember { mutableStateOf(false) }
    // Field width in pixels, written by onSizeChanged and converted to dp so the menu matches the
    // field's width.
    var width by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Keyed on enabled, so disabling the field also resets the open flag, and re-enabling does not
    // reopen a menu that was open before.
    LaunchedEffect(enabled) { if (!enabled) expanded = false }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Text(label, color = nex5Text, style = JrType.label)
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth().onSizeChanged { width = it.width }) {
            OutlinedButton(
                onClick = { expanded = true },
                enabled = enabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .semantics {
                        // Screen readers hear the label as the name and the current selection as
                        // its state, replacing the button's text.
                        contentDescription = label
                        stateDescription = selectedLabel
                    },
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                shape = RoundedCornerShape(10.dp),
                border = androidx.compose.foundation.BorderStroke(1.dp, nex5Border),
            ) {
                Text(
                    selectedLabel,
                    color = if (enabled) nex5Text else nex5Muted,
                    modifier = Modifier.weight(1f),
                    style = JrType.field,
                )
                Spacer(Modifier.width(8.dp))
                // The arrow points up while the open flag is set.
                Icon(
                    if (expanded) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown,
                    contentDescription = null,
                    tint = nex5Text,
                )
            }
            // ANDing with enabled hides the menu at once when disabled, even before the effect
            // above clears the flag.
            DropdownMenu(
                expanded = expanded && enabled,
                onDismissRequest = { expanded = false },
                containerColor = Color.White,
                modifier = Modifier
                    .width(with(density) { width.toDp() })
                    .heightIn(max = 340.dp),
            ) {
                // Each option reports only its key. Adding or removing it from selectedKeys is
                // left to the caller, which passes the new set back in.
                options.forEach { (key, display) ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                display,
                                color = nex5Text,
                                style = JrType.field,
                            )
                        },
                        onClick = {
                            if (enabled) onSelected(key)
                            if (!multiple) expanded = false
                        },
                        modifier = Modifier.semantics { selected = key in selectedKeys },
                        // The trailing slot is always present, even when it stays empty.
                        trailingIcon = {
                            when {
                                // onCheckedChange is null so the checkbox is display-only and a
                                // tap goes to the menu item's onClick. In multiple mode the menu
                                // stays open after each pick.
                                multiple -> {
                                    Checkbox(
                                        checked = key in selectedKeys,
                                        onCheckedChange = null,
                                        colors = CheckboxDefaults.colors(checkedColor = accent),
                                    )
                                }
                                // In single mode only selected keys show a check mark; other rows
                                // leave the trailing slot empty.
                                key in selectedKeys -> {
                                    Icon(
                                        Icons.Rounded.Check,
                                        contentDescription = null,
                                        tint = accent,
                                    )
                                }
                            }
                        },
                    )
                }
                // Multiple-choice menus end with a "Listo" row that closes the menu without
                // calling onSelected.
                if (multiple) {
                    HorizontalDivider(color = nex5Border)
                    DropdownMenuItem(
                        text = {
                            Text(
                                "Listo",
                                color = accent,
                                style = JrType.label,
                            )
                        },
                        onClick = { expanded = false },
                    )
                }
            }
        }
    }
}
