/*
 * Four ticket counts per status, each defaulting to zero.
 */
package com.velvanex.nativepilot

data class TicketCounts(
    val newCount: Int = 0,
    val working: Int = 0,
    val resolved: Int = 0,
    val open: Int = 0,
)
