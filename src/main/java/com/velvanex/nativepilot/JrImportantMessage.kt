package com.velvanex.nativepilot

/**
 * recipientId identifies this customer's copy of the message; messageId the message itself.
 */
data class JrImportantMessage(
    val recipientId: Int,
    val messageId: Int,
    val title: String,
    val body: String,
    val audience: String,
    val createdAt: String,
    val isRead: Boolean,
)
