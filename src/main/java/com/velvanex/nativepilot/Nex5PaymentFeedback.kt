/*
 * Carries a state string plus title and detail text for billing feedback.
 */
package com.velvanex.nativepilot

data class Nex5PaymentFeedback(val state: String, val title: String, val detail: String)
