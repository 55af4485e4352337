/*
 * Groups customer, service, unread-count, ticket-count, category, priority and reminder-day data
 * with a WhatsApp number into one value.
 */
package com.velvanex.nativepilot

data class BootstrapData(
    val customer: JrCustomer,
    val services: List<JrService>,
    val unreadAlerts: Int,
    val unreadImportantMessages: Int,
    val importantMessagesEnabled: Boolean,
    val ticketCounts: TicketCounts,
    val ticketCategories: Map<String, List<JrOption>>,
    val priorities: List<JrOption>,
    val reminderDays: List<Int>,
    val whatsappNumber: String,
)
