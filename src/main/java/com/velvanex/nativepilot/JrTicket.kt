/*
 * Immutable ticket record that pairs each coded value (service, category, priority, status) with a
 * display label; only resolvedAt may be null.
 */
package com.velvanex.nativepilot

data class JrTicket(
    val id: Int,
    val ticketCode: String,
    val serviceKey: String,
    val serviceLabel: String,
    val category: String,
    val categoryLabel: String,
    val priority: String,
    val priorityLabel: String,
    val description: String,
    val status: String,
    val statusLabel: String,
    val createdAt: String,
    val updatedAt: String,
    val resolvedAt: String?,
)
