/*
 * Holds one service's record as an immutable value: status in raw and display forms, expiry
 * details, reminder flags, preferences and optional billing.
 */
package com.velvanex.nativepilot

data class JrService(
    val id: Int,
    val serviceKey: String,
    val label: String,
    val status: String,
    val displayStatus: String,
    val statusClass: String,
    val expiresOn: String?,
    val expiresDisplay: String,
    val daysLeft: Int?,
    val noExpiration: Boolean,
    val remindersEnabled: Boolean,
    val prefs: Map<Int, Boolean>,
    val billing: Nex5Billing? = null
)
