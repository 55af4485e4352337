// STAND-IN: a plain stand-in for the Nex5 5G router (a device that can't be had here). It serves
// what the app's Mi Router job uses: GET /v1/identity and GET /v1/wifi over HTTP on port 8099, and
// the HTTPS POST /v1/admin/wifi on port 8443 with its own self-signed certificate (made by the
// JDK's keytool). A write must carry the authorization the API replacement (MobileApiStub) signed
// for this router and this exact body; the stand-in then applies the names and password to its
// state. It publishes its endpoint, certificate pin and signing secret in DIR/grant.properties,
// which the API replacement reads (system property nex5.router.grant).
// It listens only where it is told: inside the network namespace that stubs/router-netns.sh makes.
// Run: RouterStandInKt BIND_ADDRESS DIR
package nex5.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class RouterStandIn(private val bind: String, private val dir: File) {
    val routerId = "JR-5G-00A1"
    var ssid24 = "Nex5-Casa"
    var ssid5 = "Nex5-Casa-5G"
    var password: String? = "clave-inicial-46"
    private val secret = UUID.randomUUID().toString()
    private var jobs = 0

    fun start() {
        dir.mkdirs()
        val keystore = File(dir, "router.p12").apply { delete() }
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "router", "-keyalg", "EC",
            "-groupname", "secp256r1", "-dname", "CN=$routerId", "-validity", "3", "-storetype", "PKCS12",
            "-keystore", keystore.path, "-storepass", secret, "-keypass", secret,
        ).inheritIO().start()
        check(keytool.waitFor() == 0) { "keytool failed" }
        val store = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, secret.toCharArray()) } }
        val pin = "sha256/" + Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(store.getCertificate("router").publicKey.encoded),
        )
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, secret.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }

        HttpServer.create(InetSocketAddress(bind, 8099), 0).apply {
            createContext("/v1/identity") { reply(it, 200, JSONObject().put("ok", true).put("router_id", routerId).put("hostname", "nex5-casa").put("lan_ip", bind)) }
            createContext("/v1/wifi") { reply(it, 200, wifi()) }
            start()
        }
        HttpsServer.create(InetSocketAddress(bind, 8443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/v1/admin/wifi") { exchange -> synchronized(this@RouterStandIn) { write(exchange) } }
            start()
        }
        File(dir, "grant.properties.tmp").writeText("endpoint=https://$bind:8443/v1/admin/wifi\nspki=$pin\nsecret=$secret\n")
        File(dir, "grant.properties.tmp").renameTo(File(dir, "grant.properties"))
    }

    private fun wifi() = JSONObject().put("ok", true).put("router_id", routerId).put(
        "wifi",
        JSONObject().put("ssid_24", ssid24).put("ssid_5", ssid5).put("synced", true).put("password_configured", password != null),
    )

    private fun write(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val claims = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("JRTAUTH1 ").split('.')
        val authorized = exchange.requestMethod == "POST" && claims.size == 4 &&
            claims[0] == routerId &&
            claims[1] == sha256Hex(body) &&
            (claims[2].toLongOrNull() ?: 0) > System.currentTimeMillis() / 1000 &&
            RouterGrant.signature(secret, claims.take(3).joinToString(".")) == claims[3]
        if (!authorized) return reply(exchange, 401, JSONObject().put("ok", false).put("error", "unauthorized"))
        val change = JSONObject(body.toString(Charsets.UTF_8))
        if (change.optBoolean("update_ssid")) change.getString("ssid").let { ssid24 = it; ssid5 = it }
        if (change.optBoolean("update_ssid_24")) ssid24 = change.getString("ssid_24")
        if (change.optBoolean("update_ssid_5")) ssid5 = change.getString("ssid_5")
        if (change.optBoolean("update_password")) password = change.getString("password")
        jobs++
        reply(exchange, 200, JSONObject().put("ok", true).put("router_id", routerId).put("action", "wifi.write").put("accepted", true).put("job_id", "job-$jobs"))
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    RouterStandIn(args[0], File(args[1])).start()
    println("Nex5 router stand-in on ${args[0]}:8099 and :8443")
}
