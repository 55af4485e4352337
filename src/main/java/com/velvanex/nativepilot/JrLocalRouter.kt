/*
 * Detects a local router reachable over Wi-Fi and reads its identity and Wi-Fi settings as JSON.
 * probe finds the Wi-Fi network and its private IPv4 gateway through findWifiRoute. It then calls
 * requestJson for the identity path and, only once a router is identified, for the Wi-Fi path.
 * requestJson speaks plain HTTP/1.1 over a socket bound to that network and uses the line,
 * fixed-length and chunked readers to collect the body. Failures become null results, and probe
 * also catches any exception thrown by the lower steps.
 */
package com.velvanex.nativepilot

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object JrLocalRouter {
    private const val TAG = "JRLocalRouter"
    private const val API_PORT = 8099
    private const val CONNECT_TIMEOUT_MS = 1_500
    /**
     * The read timeout applies to each blocking read on the socket, not to the whole response.
     */
    private const val READ_TIMEOUT_MS = 2_500

    /**
     * Runs on the IO dispatcher because every step blocks. Returns null when there is no Wi-Fi
     * route, when the identity reply is missing or not ok, when its id lacks the expected prefix,
     * or when any exception escapes.
     */
    suspend fun probe(context: Context): LocalRouterSnapshot? = withContext(Dispatchers.IO) {
        try {
            val route = findWifiRoute(context) ?: return@withContext null
            Log.d(TAG, "Wi-Fi route gateway=${route.gateway}")

            val identityJson = requestJson(route, "/v1/identity") ?: return@withContext null
            if (!identityJson.optBoolean("ok", false)) return@withContext null

            val routerId = identityJson.optString("router_id").trim()
            if (!routerId.startsWith("JR-5G-")) return@withContext null
            Log.d(TAG, "Local router detected: $routerId")

            val identity = LocalRouterIdentity(
                routerId = routerId,
                hostname = identityJson.optString("hostname"),
                lanIp = identityJson.optString("lan_ip"),
                gateway = route.gateway,
            )

            // Wi-Fi details are optional. A failed or not-ok reply, a missing wifi object, or a
            // router_id that differs from the identity one (ignoring case) leaves wifi null, but
            // the snapshot is still returned.
            val wifiJson = requestJson(route, "/v1/wifi")
            val wifi = if (wifiJson != null && wifiJson.optBoolean("ok", false) &&
                wifiJson.optString("router_id").equals(routerId, ignoreCase = true)
            ) {
                wifiJson.optJSONObject("wifi")?.let {
                    LocalWifiInfo(
                        ssid24 = it.optString("ssid_24"),
                        ssid5 = it.optString("ssid_5"),
                        synced = it.optBoolean("synced", false),
                        passwordConfigured = it.optBoolean("password_configured", false),
                    )
                }
            } else null

            LocalRouterSnapshot(identity, wifi)
        } catch (exception: Exception) {
            Log.w(TAG, "Local router probe failed: ${exception::class.java.simpleName}: ${exception.message ?: "sin mensaje"}", exception)
            null
        }
    }

    /**
     * Takes the first Wi-Fi network that does not also carry VPN transport. Returns null when
     * there is no such network or no private IPv4 gateway.
     */
    internal fun findWifiRoute(context: Context): WifiRoute? {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        @Suppress("DEPRECATION")
        val network = manager.allNetworks.firstOrNull { candidate ->
            val capabilities = manager.getNetworkCapabilities(candidate)
            capabilities != null &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } ?: return null

        val properties = manager.getLinkProperties(network) ?: return null
        // Prefers the gateway of a default route, keeping only IPv4 addresses in a site-local
        // range.
        val routeGateway = properties.routes.asSequence()
            .filter { it.isDefaultRoute }
            .mapNotNull { it.gateway as? Inet4Address }
            .firstOrNull { it.isSiteLocalAddress }
        val gateway = routeGateway
            ?: run {
                // Fall back to the DHCP gateway, packed as a little-endian int
                val dhcpGateway = context.applicationContext
                    .getSystemService(WifiManager::class.java)
                    ?.dhcpInfo
                    ?.gateway
                    ?.takeIf { it != 0 }
                // The lowest byte becomes the first octet, so a value of 0x0101A8C0 yields bytes
                // C0 A8 01 01, which is 192.168.1.1.
                dhcpGateway?.let { value ->
                    val bytes = byteArrayOf(
                        (value and 0xff).toByte(),
                        (value shr 8 and 0xff).toByte(),
                        (value shr 16 and 0xff).toByte(),
                        (value shr 24 and 0xff).toByte(),
                    )
                    try {
                        InetAddress.getByAddress(bytes) as? Inet4Address
                    } catch (exception: Exception) {
                        null
                    }
                }
            }
            ?: run {
                Log.w(TAG, "Wi-Fi encontrada, pero sin gateway IPv4")
                return null
            }

        // Checked again here because the DHCP fallback skips the site-local filter that route
        // gateways get.
        if (!gateway.isSiteLocalAddress) {
            Log.w(TAG, "Gateway Wi-Fi no privado: ${gateway.hostAddress}")
            return null
        }
        val gatewayHost = gateway.hostAddress ?: return null
        Log.d(TAG, "Gateway source=${if (routeGateway != null) "LinkProperties" else "DHCP"} gateway=$gatewayHost")
        return WifiRoute(network, gatewayHost)
    }

    internal fun requestJson(route: WifiRoute, path: String): JSONObject? {
        // The socket comes from the Wi-Fi network's factory, so the request leaves over Wi-Fi even
        // when another network is the default. use closes the socket on every exit, and I/O
        // exceptions propagate to the caller.
        route.network.socketFactory.createSocket().use { socket ->
            socket.connect(InetSocketAddress(route.gateway, API_PORT), CONNECT_TIMEOUT_MS)
            socket.soTimeout = READ_TIMEOUT_MS
            socket.tcpNoDelay = true
            val writer = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)
            writer.write("GET $path HTTP/1.1\r\n")
            writer.write("Host: ${route.gateway}:$API_PORT\r\n")
            writer.write("Accept: application/json\r\n")
            // Because the server is asked to close, the fallback branch below can read the body
            // until end of stream.
            writer.write("Connection: close\r\n")
            writer.write("\r\n")
            writer.flush()

            val input = socket.getInputStream()
            val status = readHttpLine(input) ?: return null
            // Only a status line containing 200 with a space on each side passes; any other code,
            // including other 2xx codes, returns null.
            if (!status.contains(" 200 ")) {
                Log.w(TAG, "HTTP status: $status")
                return null
            }

            val headers = linkedMapOf<String, String>()
            while (true) {
                val line = readHttpLine(input) ?: return null
                if (line.isEmpty()) break
                val separator = line.indexOf(':')
                if (separator > 0) {
                    // Header names are lowercased for lookup. A repeated header keeps its last
                    // value, and lines without a colon after the first character are skipped.
                    headers[line.substring(0, separator).trim().lowercase()] =
                        line.substring(separator + 1).trim()
                }
            }

            val transferEncoding = headers["transfer-encoding"]?.lowercase()
            val contentLength = headers["content-length"]?.toIntOrNull()
            Log.d(TAG, "HTTP $path transfer=${transferEncoding ?: "none"} length=${contentLength ?: "none"}")
            // Chunked encoding wins over Content-Length when both are present. With neither
            // header, the body is everything up to end of stream.
            val bodyBytes = when {
                transferEncoding?.contains("chunked") == true -> readChunkedBody(input) ?: return null
                contentLength != null -> readExactly(input, contentLength) ?: return null
                else -> input.readBytes()
            }
            val body = bodyBytes.toString(Charsets.UTF_8)
            Log.d(TAG, "HTTP $path bodyBytes=${bodyBytes.size}")
            return try {
                JSONObject(body)
            } catch (exception: Exception) {
                Log.w(TAG, "JSON inválido en $path: ${exception.message ?: "sin mensaje"}")
                null
            }
        }
    }

    /**
     * Reads byte by byte, ending at LF and dropping every CR. Returns null only at end of stream
     * with nothing read, so a final unterminated line is still returned. ISO-8859-1 maps each byte
     * to one char.
     */
    private fun readHttpLine(input: java.io.InputStream): String? {
        val output = ByteArrayOutputStream()
        while (true) {
            val value = input.read()
            if (value < 0) return if (output.size() == 0) null else output.toByteArray().toString(Charsets.ISO_8859_1)
            if (value == '\n'.code) return output.toByteArray().toString(Charsets.ISO_8859_1)
            if (value != '\r'.code) output.write(value)
        }
    }

    private fun readExactly(input: java.io.InputStream, length: Int): ByteArray? {
        // A negative length fails, and zero returns an empty array without reading. A stream that
        // ends early yields null instead of a short body.
        if (length < 0) return null
        val output = ByteArrayOutputStream(minOf(length, DEFAULT_BUFFER_SIZE))
        val buffer = ByteArray(minOf(length, DEFAULT_BUFFER_SIZE))
        var remaining = length
        while (remaining > 0) {
            val read = input.read(buffer, 0, minOf(remaining, buffer.size))
            if (read < 0) return null
            output.write(buffer, 0, read)
            remaining -= read
        }
        return output.toByteArray()
    }

    private fun readChunkedBody(input: java.io.InputStream): ByteArray? {
        val output = ByteArrayOutputStream()
        while (true) {
            val sizeLine = readHttpLine(input) ?: return null
            // The size is hexadecimal, and any extension after a semicolon is ignored, so 1a;x
            // gives 26. A malformed size aborts the whole body.
            val size = sizeLine.substringBefore(';').trim().toIntOrNull(16) ?: return null
            // A zero-size chunk ends the body. Trailer lines are then read and discarded until a
            // blank line or end of stream.
            if (size == 0) {
                while (true) {
                    val trailer = readHttpLine(input) ?: break
                    if (trailer.isEmpty()) break
                }
                return output.toByteArray()
            }
            val chunk = readExactly(input, size) ?: return null
            output.write(chunk)
            val terminator = readHttpLine(input) ?: return null
            // Each chunk must be followed by an empty line; anything else rejects the body.
            if (terminator.isNotEmpty()) return null
        }
    }
}
