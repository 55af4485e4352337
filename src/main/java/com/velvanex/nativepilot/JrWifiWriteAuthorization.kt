/*
 * Groups the target router, action, endpoint, TLS SPKI, request body with its hash, authorization
 * and expiry.
 */
package com.velvanex.nativepilot

data class JrWifiWriteAuthorization(
    val routerId: String,
    val action: String,
    val endpoint: String,
    val tlsSpki: String,
    val contentType: String,
    val body: String,
    val bodySha256: String,
    val authorization: String,
    val expiresAt: Long,
)
