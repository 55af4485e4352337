package com.velvanex.nativepilot

// Length within bounds and only printable ASCII characters (space through '~')
fun jrWifiAsciiValid(value: String, minimum: Int, maximum: Int): Boolean =
    value.length in minimum..maximum && value.all { it >= ' ' && it < '\u007f' }

/**
 * isNotBlank rejects all-space names, which the ASCII check alone accepts.
 */
fun jrWifiNameValid(value: String): Boolean = value.isNotBlank() && jrWifiAsciiValid(value, 1, 32)
