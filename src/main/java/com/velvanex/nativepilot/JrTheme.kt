/*
 * Defines the app palette as top-level colours, maps them onto a Material 3 light colour scheme
 * and typography, and applies both through Nex5Theme together with rounded shapes. Screens read
 * colours directly or through lower-case aliases, and nex5ButtonColors gives buttons their own
 * orange fill.
 */
package com.velvanex.nativepilot

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * At 91% alpha, cards let a little of the background show through.
 */
val Nex5CardSurface = Color.White.copy(alpha = 0.91f)
val Nex5Ink = Color(0xFF1E2D35)
val Nex5Background = Color(0xFFF6F7F8)
val Nex5Orange = Color(0xFFFE6803)
val Nex5Accent = Color(0xFFAD4100)
/**
 * Carries 93% alpha; the scheme uses it for every container role and the two highest surface
 * containers.
 */
val Nex5OrangeSoft = Color(0xFFFFF0E5).copy(alpha = 0.93f)
val Nex5Amber = Color(0xFFECA33C)
val Nex5Text = Nex5Ink
val Nex5Muted = Color(0xFF52616B)
val Nex5Border = Color(0xFFBAC1C4)

// Lower-case names the screens use for the same colours (their JVM getters take other names, as
// the upper-case ones already have theirs).
@get:JvmName("nex5CardSurfaceAlias") val nex5CardSurface = Nex5CardSurface
@get:JvmName("nex5InkAlias") val nex5Ink = Nex5Ink
@get:JvmName("nex5OrangeAlias") val nex5Orange = Nex5Orange
@get:JvmName("nex5AccentAlias") val nex5Accent = Nex5Accent
@get:JvmName("nex5OrangeSoftAlias") val nex5OrangeSoft = Nex5OrangeSoft
@get:JvmName("nex5TextAlias") val nex5Text = Nex5Text
@get:JvmName("nex5MutedAlias") val nex5Muted = Nex5Muted
@get:JvmName("nex5BorderAlias") val nex5Border = Nex5Border
/**
 * These two reuse Nex5Ink and Nex5Muted, so they change whenever those do.
 */
@get:JvmName("nex5MidnightInkAlias") val nex5MidnightInk = Nex5Ink
@get:JvmName("nex5MutedInkAlias") val nex5MutedInk = Nex5Muted

/**
 * Primary, secondary and tertiary all share Nex5Accent with white text, and the bright Nex5Orange
 * appears nowhere in the scheme.
 */
private val JrColorScheme = lightColorScheme(
    primary = Nex5Accent,
    onPrimary = Color.White,
    primaryContainer = Nex5OrangeSoft,
    onPrimaryContainer = Nex5Ink,
    secondary = Nex5Accent,
    onSecondary = Color.White,
    secondaryContainer = Nex5OrangeSoft,
    onSecondaryContainer = Nex5Ink,
    tertiary = Nex5Accent,
    onTertiary = Color.White,
    tertiaryContainer = Nex5OrangeSoft,
    onTertiaryContainer = Nex5Ink,
    background = Nex5Background,
    onBackground = Nex5Text,
    surface = Nex5CardSurface,
    onSurface = Nex5Text,
    surfaceVariant = Nex5OrangeSoft,
    onSurfaceVariant = Nex5Muted,
    surfaceTint = Nex5Accent,
    outline = Nex5Border,
    outlineVariant = Nex5Border,
    surfaceContainer = Nex5CardSurface,
    surfaceContainerHigh = Nex5OrangeSoft,
    surfaceContainerHighest = Nex5OrangeSoft,
    surfaceContainerLow = Nex5CardSurface,
    surfaceContainerLowest = Nex5CardSurface,
)

/**
 * Several roles share one JrType style, for example headlineLarge and headlineMedium both take
 * pageTitle, so editing one entry restyles every role mapped to it.
 */
private val JrTypography = Typography(
    headlineLarge = JrType.pageTitle,
    headlineMedium = JrType.pageTitle,
    headlineSmall = JrType.sectionTitle,
    titleLarge = JrType.sectionTitle,
    titleMedium = JrType.itemTitle,
    titleSmall = JrType.label,
    bodyLarge = JrType.field,
    bodyMedium = JrType.body,
    bodySmall = JrType.caption,
    labelLarge = JrType.label,
    labelMedium = JrType.label,
    labelSmall = JrType.caption,
)

/**
 * Unlike the scheme's accent-on-white primary, buttons using these colours get the bright orange
 * fill with dark ink text.
 */
@Composable
fun nex5ButtonColors() = ButtonDefaults.buttonColors(
    containerColor = Nex5Orange,
    contentColor = Nex5Ink,
)

@Composable
fun Nex5Theme(content: @Composable () -> Unit) {
    // Corners grow from 10 dp for small to 28 dp for extraLarge.
    MaterialTheme(
        colorScheme = JrColorScheme,
        shapes = Shapes(
            small = RoundedCornerShape(10.dp),
            medium = RoundedCornerShape(14.dp),
            large = RoundedCornerShape(20.dp),
            extraLarge = RoundedCornerShape(28.dp),
        ),
        typography = JrTypography,
        content = content,
    )
}
