/*
 * Bundles an activation token with its accompanying bootstrap data.
 */
package com.velvanex.nativepilot

data class ActivationData(
    val token: String,
    val bootstrap: BootstrapData,
)
