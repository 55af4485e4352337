package com.velvanex.nativepilot

/**
 * A selectable option as the API sends it: a stable key and its display label.
 */
data class JrOption(val key: String, val label: String)
