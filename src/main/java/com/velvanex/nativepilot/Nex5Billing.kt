/*
 * Groups a plan's billing view with its payment options and optional feedback.
 */
package com.velvanex.nativepilot

data class Nex5Billing(
  val planLabel: String,
  val autoPayActive: Boolean,
  val options: List<Nex5PaymentOption>,
  val feedback: Nex5PaymentFeedback? = null,
)
