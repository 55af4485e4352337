/*
 * Sends a Wi-Fi configuration change to a router as a local HTTPS POST and returns the router's
 * job identifier on success. apply moves the work onto the IO dispatcher. applyBlocking then
 * checks the authorization against the expected router and the chosen changes, verifies the body
 * hash and the endpoint shape, and picks a Wi-Fi network that is not a VPN. It opens a connection
 * bound to that network through a socket factory pinned to the authorization's SPKI, and checks
 * the response fields before returning the job id. Each failure becomes an ApiResult.Error
 * carrying a Spanish user message.
 */
package com.velvanex.nativepilot

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Base64
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object JrWifiWriteClient {
    /**
     * Timeouts are in milliseconds. Exceeding either one throws SocketTimeoutException, which the
     * catch at the end of applyBlocking turns into the "took too long" message.
     */
    private const val CONNECT_TIMEOUT_MS = 4_000
    private const val READ_TIMEOUT_MS = 8_000

    /**
     * Suspends while the blocking request runs on Dispatchers.IO. The result is Success with the
     * job id or an Error.
     */
    suspend fun apply(
        context: Context,
        expectedRouterId: String,
        auth: JrWifiWriteAuthorization,
        changes: JrWifiChanges,
    ): ApiResult<String> = withContext(Dispatchers.IO) {
        applyBlocking(context, expectedRouterId, auth, changes)
    }

    private fun applyBlocking(
        context: Context,
        expectedRouterId: String,
        auth: JrWifiWriteAuthorization,
        changes: JrWifiChanges,
    ): ApiResult<String> {
        // Declared outside try so the finally block can disconnect after any return or exception.
        // It stays null when the failure happens before a connection is opened.
        var connection: HttpsURLConnection? = null
        return try {
            // The return inside let exits applyBlocking with the first validation error, and the
            // finally block still runs.
            validateAuthorization(expectedRouterId, auth)?.let { return it }
            if (!changes.matchesAuthorizedBody(auth.body)) {
                return ApiResult.Error("La autorización no coincide con los cambios que elegiste.")
            }

            // The exact UTF-8 bytes that are hashed are also the bytes written to the socket, so
            // the integrity check covers what is actually sent.
            val body = auth.body.toByteArray(Charsets.UTF_8)
            val verifiedHash = sha256Hex(body)
            // sha256Hex yields lowercase hex, so ignoring case also accepts an uppercase
            // bodySha256.
            if (!verifiedHash.equals(auth.bodySha256, ignoreCase = true)) {
                return ApiResult.Error("La autorización Wi-Fi no pasó la verificación de integridad.")
            }

            // A malformed string makes URL throw, which ends in the generic catch.
            val endpoint = URL(auth.endpoint)
            if (endpoint.protocol != "https") {
                return ApiResult.Error("El endpoint local no utiliza HTTPS.")
            }
            // The path must match exactly, so "/v1/admin/wifi/" with a trailing slash is rejected.
            if (endpoint.path != "/v1/admin/wifi") {
                return ApiResult.Error("Endpoint administrativo no válido.")
            }
            // Any query is rejected, including a bare "?", because that gives an empty string
            // rather than null.
            if (endpoint.query != null) {
                return ApiResult.Error("Endpoint local no válido.")
            }

            // Opening through this Network routes the request over Wi-Fi even when the default
            // network is mobile data.
            val wifiNetwork = findWifiNetwork(context)
                ?: return ApiResult.Error("Conéctate al Wi-Fi del router para guardar los cambios.")
            val opened = wifiNetwork.openConnection(endpoint) as? HttpsURLConnection
                ?: return ApiResult.Error("El canal HTTPS local no está disponible.")
            // Assigned before any configuration so that the finally block releases it if a later
            // step fails.
            connection = opened
            opened.requestMethod = "POST"
            opened.connectTimeout = CONNECT_TIMEOUT_MS
            opened.readTimeout = READ_TIMEOUT_MS
            opened.doOutput = true
            opened.useCaches = false
            // Redirects are not followed, so a 3xx status is handled as a non-2xx error below.
            opened.instanceFollowRedirects = false
            // The router is identified by its pinned SPKI, not by host name.
            opened.sslSocketFactory = pinnedSocketFactory(auth.tlsSpki)
            opened.hostnameVerifier = HostnameVerifier { _, _ -> true }
            opened.setRequestProperty("Accept", "application/json")
            opened.setRequestProperty("Content-Type", "application/json")
            opened.setRequestProperty("Authorization", auth.authorization)
            // Sends a Content-Length equal to body.size and streams without buffering. Writing a
            // different number of bytes fails with an IOException.
            opened.setFixedLengthStreamingMode(body.size)
            opened.connect()

            opened.outputStream.use { stream ->
                stream.write(body)
                stream.flush()
            }

            val status = opened.responseCode
            // errorStream may be null on failure. The safe calls plus orEmpty then give an empty
            // text, which routerErrorMessage maps to the HTTP status message.
            val responseText = (if (status in 200..299) opened.inputStream else opened.errorStream)
                ?.bufferedReader()
                ?.use { reader -> reader.readText() }
                .orEmpty()

            if (status !in 200..299) {
                return ApiResult.Error(routerErrorMessage(responseText, status), status)
            }

            // A 2xx body that is not JSON throws here and falls to the generic catch.
            val response = JSONObject(responseText)
            if (!response.optBoolean("ok", false)) {
                return ApiResult.Error("El router rechazó los cambios.")
            }
            // router_id is trimmed and compared case-insensitively, matching how
            // validateAuthorization compares the authorization's router id.
            if (!response.optString("router_id").trim().equals(expectedRouterId, ignoreCase = true)) {
                return ApiResult.Error("La respuesta pertenece a otro router.")
            }
            if (response.optString("action") != "wifi.write") {
                return ApiResult.Error("Respuesta administrativa no válida.")
            }
            if (!response.optBoolean("accepted", false)) {
                return ApiResult.Error("El router no aceptó la transacción Wi-Fi.")
            }
            val jobId = response.optString("job_id").trim()
            if (jobId.isBlank()) {
                return ApiResult.Error("El router no devolvió un identificador de transacción.")
            }
            ApiResult.Success(jobId)
        } catch (_: SSLHandshakeException) {
            ApiResult.Error("No se pudo verificar el canal TLS seguro del router.")
        } catch (_: SocketTimeoutException) {
            ApiResult.Error("El router tardó demasiado en responder. Actualiza el estado antes de volver a guardar.")
        } catch (_: Exception) {
            ApiResult.Error("No se pudo confirmar el cambio Wi-Fi. Actualiza el estado antes de volver a guardar.")
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Runs the checks in order and returns the first failure as an Error, or null when all pass.
     */
    private fun validateAuthorization(
        expectedRouterId: String,
        auth: JrWifiWriteAuthorization,
    ): ApiResult.Error? {
        if (!auth.routerId.equals(expectedRouterId, ignoreCase = true)) {
            return ApiResult.Error("La autorización pertenece a otro router.")
        }
        if (auth.action != "wifi.write") {
            return ApiResult.Error("Acción administrativa no válida.")
        }
        if (auth.contentType != "application/json") {
            return ApiResult.Error("Tipo de contenido no autorizado.")
        }
        // The token must begin with "JRTAUTH1 ", trailing space included. A CR or LF would end the
        // Authorization header line early, so it is refused.
        if (!auth.authorization.startsWith("JRTAUTH1 ") || auth.authorization.any { it == '\r' || it == '\n' }) {
            return ApiResult.Error("Token administrativo no válido.")
        }
        if (!auth.tlsSpki.startsWith("sha256/")) {
            return ApiResult.Error("Identidad TLS del router no disponible.")
        }
        // expiresAt is compared in whole seconds, and equality counts as expired. For example,
        // with now = 1000 and expiresAt = 1000, the authorization is rejected.
        val now = System.currentTimeMillis() / 1_000L
        if (auth.expiresAt <= now) {
            return ApiResult.Error("La autorización expiró. Intenta nuevamente.")
        }
        return null
    }

    private fun findWifiNetwork(context: Context): Network? {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        // Returns the first network in allNetworks order that has Wi-Fi transport and no VPN
        // transport. It returns null when there is no manager or no match.
        return manager.allNetworks.firstOrNull { network ->
            val capabilities = manager.getNetworkCapabilities(network) ?: return@firstOrNull false
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }

    /**
     * Builds a TLS context whose only trust manager accepts a server when "sha256/" plus the
     * Base64 SHA-256 of the leaf certificate's public key equals expectedPin. The issuer chain
     * beyond the first certificate is not examined.
     */
    private fun pinnedSocketFactory(expectedPin: String): SSLSocketFactory {
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                throw CertificateException("Client authentication unsupported.")
            }

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                val certificate = chain.firstOrNull() ?: throw CertificateException("Server certificate missing.")
                // encoded gives the DER SubjectPublicKeyInfo, so the pin follows the key rather
                // than the certificate.
                val spki = certificate.publicKey.encoded
                val actualPin = "sha256/" + Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(spki),
                    Base64.NO_WRAP,
                )
                // MessageDigest.isEqual returns false for different lengths and compares without
                // stopping at the first differing byte.
                if (!MessageDigest.isEqual(
                        actualPin.toByteArray(Charsets.US_ASCII),
                        expectedPin.toByteArray(Charsets.US_ASCII),
                    )
                ) {
                    throw CertificateException("SPKI mismatch.")
                }
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
        return context.socketFactory
    }

    /**
     * Masking with 0xFF keeps negative bytes as two hex digits, so -1 becomes "ff". A 32-byte
     * digest gives 64 lowercase characters.
     */
    private fun sha256Hex(value: ByteArray): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(value)
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    /**
     * Prefers the router's "message" field and otherwise maps the "error" code to a user message.
     * For example, {"error":"invalid_ssid_5"} gives the names-and-password text. A body that does
     * not parse as JSON, including an empty one, falls back to the HTTP status message in the
     * catch.
     */
    private fun routerErrorMessage(body: String, status: Int): String {
        return try {
            val json = JSONObject(body)
            json.optString("message").trim()
                .ifBlank {
                    when (json.optString("error").trim()) {
                        "" -> "El router rechazó la operación (HTTP $status)."
                        "unauthorized" -> "La autorización no fue aceptada. Actualiza el estado e intenta nuevamente."
                        "wifi_write_disabled" -> "Los cambios Wi-Fi están desactivados para este router."
                        "wifi_topology_mismatch" -> "No se reconoció la configuración de las dos redes Wi-Fi."
                        "invalid_password",
                        "invalid_ssid_24",
                        "invalid_ssid_5" -> "Revisa los nombres Wi-Fi y la contraseña nueva."
                        "schema_version_required",
                        "schema_version_invalid",
                        "wifi_validator_missing",
                        "update_ssid_invalid",
                        "current_ssid_not_synced",
                        "current_password_not_synced" -> "Este router necesita una actualización para guardar esta configuración."
                        else -> "El router rechazó el cambio. Actualiza el estado e intenta nuevamente."
                    }
                }
        } catch (_: Exception) {
            "El router rechazó la operación (HTTP $status)."
        }
    }
}
