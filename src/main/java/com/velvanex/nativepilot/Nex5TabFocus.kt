package com.velvanex.nativepilot

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalFocusManager

/**
 * Clears focus, and so closes the keyboard, each time the selected tab changes.
 */
fun Modifier.nex5TabFocus(tab: Int): Modifier = composed {
    val focusManager = LocalFocusManager.current
    LaunchedEffect(tab) { focusManager.clearFocus() }
    Modifier
}
