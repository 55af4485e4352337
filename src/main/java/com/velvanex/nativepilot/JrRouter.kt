/*
 * One router assignment; wifiSeparateSsids is false unless given.
 */
package com.velvanex.nativepilot

data class JrRouter(
    val assignmentId: Int,
    val routerId: String,
    val alias: String,
    val name: String,
    val hostname: String,
    val model: String,
    val stage: String,
    val inventoryPresent: Boolean,
    val assignedAt: String,
    val wifiSeparateSsids: Boolean = false,
)
