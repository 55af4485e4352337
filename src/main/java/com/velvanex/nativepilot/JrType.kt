/*
 * Shared Compose text styles, all built by one helper that fixes a sans-serif family and zero
 * letter spacing, so the styles differ only in size, line height and weight.
 */
package com.velvanex.nativepilot

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object JrType {
    val pageTitle = text(30, 36, FontWeight.Bold)
    val sectionTitle = text(21, 28, FontWeight.Bold)
    val heroTitle = text(20, 26, FontWeight.Bold)
    val itemTitle = text(17, 24, FontWeight.SemiBold)
    val brand = text(19, 26, FontWeight.Bold)
    val field = text(16, 24)
    val body = text(14, 20)
    val label = text(14, 20, FontWeight.SemiBold)
    val caption = text(12, 18)
    val button = text(17, 24, FontWeight.Bold)

    /**
     * Size and height are whole sp values, and weight defaults to Normal, so field, body and
     * caption are the only regular-weight styles.
     */
    private fun text(size: Int, height: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = weight,
        fontSize = size.sp,
        lineHeight = height.sp,
        letterSpacing = 0.sp,
    )
}
