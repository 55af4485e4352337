/*
 * Describes one payment mode with display text and an enabled flag.
 */
package com.velvanex.nativepilot

data class Nex5PaymentOption(
  val mode: String,
  val label: String,
  val description: String,
  val enabled: Boolean,
)
