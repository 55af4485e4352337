// STAND-IN: a small working replacement of the Nex5 mobile API (the company's backend, not
// reachable here). It serves the calls the app makes, under /api/mobile/... and /app/native/...,
// from in-memory state seeded by stubs/mobile-api-seed.json: every answer is computed from that
// state and the request. Tokens are issued by activate and revoked by logout; read flags, tickets,
// preferences and push registrations change what later calls return. The version policy is a
// setting, and a request whose X-Nex5-Version-Code is below the minimum gets 426. Payment links
// point at the billing host (settings.payment_base) and nothing is ever marked paid.
// Run on its own: `main` (port from the first argument, default 8046).
package nex5.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class MobileApiStub(seed: JSONObject = defaultSeed()) {
    val settings: JSONObject = seed.getJSONObject("settings")
    private val reminderDays = seed.getJSONArray("reminder_days")
    private val priorities = seed.getJSONArray("priorities")
    private val categories = seed.getJSONObject("ticket_categories")
    val customers: List<JSONObject> = seed.getJSONArray("customers").let { a -> List(a.length()) { a.getJSONObject(it) } }
    val tokens = mutableMapOf<String, JSONObject>()
    val clientIdRequests = mutableMapOf<String, JSONObject>()
    /** Every request served, as "METHOD /path", for a caller that waits on one. */
    val served = java.util.concurrent.CopyOnWriteArrayList<String>()
    private val today = LocalDate.now()
    private var server: HttpServer? = null
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    init {
        customers.forEach { customer ->
            customer.put("devices", JSONArray())
            customer.getJSONArray("services").objects().forEach { service ->
                if (service.has("expires_in_days")) service.put("expires_on", today.plusDays(service.getLong("expires_in_days")).toString())
            }
        }
    }

    fun start(port: Int = 0): MobileApiStub = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> synchronized(this@MobileApiStub) { serve(exchange) } }
            start()
        }
    }

    fun stop() = server?.stop(0)

    fun customer(id: Int): JSONObject = customers.first { it.getInt("id") == id }

    private class Answer(val status: Int, val body: JSONObject)

    private fun serve(exchange: HttpExchange) {
        val answer = try {
            route(exchange)
        } catch (error: Exception) {
            Answer(400, message("Solicitud no válida."))
        }
        val bytes = answer.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Answer {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        served += "$method $path"
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (path == "/api/mobile/version") {
            return Answer(200, JSONObject()
                .put("latest_version_code", settings.getInt("latest_version_code"))
                .put("minimum_version_code", settings.getInt("minimum_version_code"))
                .put("latest_version_name", settings.getString("latest_version_name")))
        }
        val versionCode = exchange.requestHeaders.getFirst("X-Nex5-Version-Code")?.toIntOrNull() ?: 0
        if (versionCode < settings.getInt("minimum_version_code")) return Answer(426, message("Actualiza la app para continuar."))
        when (path) {
            "/api/mobile/ping" -> return Answer(200, JSONObject().put("ok", true))
            "/api/mobile/id-request" -> return idRequest(body)
            "/api/mobile/activate" -> return activate(body)
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val customer = tokens[token] ?: return Answer(401, message("Tu sesión terminó. Activa la app otra vez."))
        val parts = path.trim('/').split('/')
        return when {
            method == "GET" && path == "/api/mobile/bootstrap" -> Answer(200, JSONObject().put("data", bootstrap(customer)))
            method == "POST" && path == "/api/mobile/logout" -> { tokens.remove(token); ok() }
            method == "GET" && path == "/api/mobile/alerts" ->
                Answer(200, JSONObject().put("alerts", JSONArray(customer.getJSONArray("alerts").objects().map(::dated))))
            method == "POST" && path == "/api/mobile/alerts/read-all" -> { customer.getJSONArray("alerts").objects().forEach { it.put("is_read", true) }; ok() }
            method == "POST" && path == "/api/mobile/alerts/clear-read" -> {
                customer.put("alerts", JSONArray(customer.getJSONArray("alerts").objects().filterNot { it.getBoolean("is_read") })); ok()
            }
            method == "POST" && parts.size == 5 && parts[2] == "alerts" && parts[4] == "read" -> markRead(customer.getJSONArray("alerts"), parts[3])
            method == "GET" && path == "/api/mobile/important-messages" ->
                Answer(200, JSONObject().put("messages", JSONArray(customer.getJSONArray("important_messages").objects().map(::dated))))
            method == "POST" && path == "/api/mobile/important-messages/read-all" -> {
                customer.getJSONArray("important_messages").objects().forEach { it.put("is_read", true) }; ok()
            }
            method == "POST" && path == "/api/mobile/important-messages/preferences" -> {
                customer.put("important_messages_enabled", body.getBoolean("enabled")); ok()
            }
            method == "POST" && parts.size == 5 && parts[2] == "important-messages" && parts[4] == "read" ->
                markRead(customer.getJSONArray("important_messages"), parts[3])
            method == "GET" && path == "/api/mobile/tickets" ->
                Answer(200, JSONObject().put("tickets", JSONArray(customer.getJSONArray("tickets").objects().map(::ticket))))
            method == "POST" && path == "/api/mobile/tickets" -> createTicket(customer, body)
            method == "POST" && parts.size == 5 && parts[2] == "services" && parts[4] == "preferences" -> savePreferences(customer, parts[3], body)
            method == "POST" && parts.size == 5 && parts[2] == "services" && parts[4] == "renew" -> renew(customer, parts[3], body)
            method == "POST" && path == "/api/mobile/push/register" -> {
                val devices = customer.getJSONArray("devices")
                val others = devices.objects().filterNot { it.getString("token") == body.getString("token") }
                customer.put("devices", JSONArray(others + JSONObject()
                    .put("token", body.getString("token"))
                    .put("app_version", body.getString("app_version"))
                    .put("device_model", body.getString("device_model"))))
                ok()
            }
            method == "GET" && path == "/api/mobile/routers" ->
                Answer(200, JSONObject().put("data", JSONObject().put("routers", customer.getJSONArray("routers"))))
            method == "POST" && parts.size == 5 && parts[2] == "routers" && parts[4] == "wifi-authorize" -> wifiAuthorize(customer, parts[3], body)
            method == "POST" && parts.size == 6 && parts[0] == "app" && parts[1] == "native" && parts[5] == "checkout" ->
                checkout(customer, parts[3], parts[4].toInt(), body)
            else -> Answer(404, message("Ruta no encontrada."))
        }
    }

    private fun idRequest(body: JSONObject): Answer {
        val first = body.optString("first_name").trim()
        val last = body.optString("last_name").trim()
        val phone = body.optString("phone")
        val requestId = body.optString("request_id")
        if (first.isEmpty() || last.isEmpty() || !Regex("\\+1[2-9][0-9]{2}[2-9][0-9]{6}").matches(phone) || requestId.isBlank()) {
            return Answer(422, message("Revisa tus datos y vuelve a intentarlo."))
        }
        // The same request id sent again is the same request.
        clientIdRequests.getOrPut(requestId) { JSONObject().put("first_name", first).put("last_name", last).put("phone", phone) }
        return Answer(202, JSONObject().put("accepted", true))
    }

    private fun activate(body: JSONObject): Answer {
        val code = body.optString("activation_code")
        val customer = customers.firstOrNull { it.getString("activation_code").equals(code, ignoreCase = true) }
            ?: return Answer(422, message("El Client ID no existe o no está activo."))
        val token = UUID.randomUUID().toString()
        tokens[token] = customer
        return Answer(200, JSONObject().put("token", token).put("data", bootstrap(customer)))
    }

    fun bootstrap(customer: JSONObject): JSONObject {
        val tickets = customer.getJSONArray("tickets").objects()
        fun count(status: String) = tickets.count { it.getString("status") == status }
        return JSONObject()
            .put("customer", JSONObject().put("id", customer.getInt("id")).put("name", customer.getString("name")).put("phone", customer.optString("phone")))
            .put("services", JSONArray(customer.getJSONArray("services").objects().map(::service)))
            .put("unread_alerts", customer.getJSONArray("alerts").objects().count { !it.getBoolean("is_read") })
            .put("unread_important_messages", customer.getJSONArray("important_messages").objects().count { !it.getBoolean("is_read") })
            .put("important_messages_enabled", customer.getBoolean("important_messages_enabled"))
            .put("ticket_counts", JSONObject().put("new", count("new")).put("working", count("working"))
                .put("resolved", count("resolved")).put("open", count("new") + count("working")))
            .put("ticket_categories", categories)
            .put("priorities", priorities)
            .put("reminder_days", reminderDays)
            .put("whatsapp_number", settings.getString("whatsapp_number"))
    }

    private fun service(row: JSONObject): JSONObject {
        val expires = row.optString("expires_on").takeIf { it.isNotEmpty() }?.let(LocalDate::parse)
        val daysLeft = expires?.let { java.time.temporal.ChronoUnit.DAYS.between(today, it) }
        val active = daysLeft == null || daysLeft >= 0
        val days = row.getJSONArray("reminder_days").ints()
        val prefs = JSONObject()
        reminderDays.ints().forEach { prefs.put(it.toString(), it in days) }
        return JSONObject()
            .put("id", row.getInt("id"))
            .put("service_key", row.getString("service_key"))
            .put("label", row.getString("label"))
            .put("status", if (active) "active" else "expired")
            .put("display_status", if (active) "Activo" else "Vencido")
            .put("status_class", if (active) "ok" else "danger")
            .put("expires_on", expires?.toString() ?: JSONObject.NULL)
            .put("expires_display", expires?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) ?: "—")
            .put("days_left", daysLeft ?: JSONObject.NULL)
            .put("no_expiration", row.optBoolean("no_expiration"))
            .put("reminders_enabled", row.getBoolean("reminders_enabled"))
            .put("prefs", prefs)
            .put("billing", row.optJSONObject("billing") ?: JSONObject.NULL)
    }

    private fun dated(row: JSONObject) = JSONObject(row.toString()).put("created_at", today.minusDays(row.optLong("days_ago")).toString())

    private fun markRead(rows: JSONArray, id: String): Answer {
        val row = rows.objects().firstOrNull { it.getInt("id").toString() == id } ?: return Answer(404, message("No existe."))
        row.put("is_read", true)
        return ok()
    }

    private fun ticket(row: JSONObject): JSONObject {
        val key = row.getString("service_key")
        val category = categories.optJSONArray(key)?.objects()?.firstOrNull { it.getString("key") == row.getString("category") }
        val priority = priorities.objects().first { it.getString("key") == row.getString("priority") }
        val status = row.getString("status")
        val created = today.minusDays(row.optLong("days_ago")).toString()
        return JSONObject(row.toString())
            .put("ticket_code", "T-%04d".format(row.getInt("id")))
            .put("service_label", serviceLabel(key))
            .put("category_label", category?.getString("label") ?: row.getString("category"))
            .put("priority_label", priority.getString("label"))
            .put("status_label", mapOf("new" to "Nuevo", "working" to "En proceso", "resolved" to "Resuelto")[status] ?: status)
            .put("created_at", created)
            .put("updated_at", created)
            .put("resolved_at", if (status == "resolved") created else JSONObject.NULL)
    }

    private fun serviceLabel(key: String) =
        customers.flatMap { it.getJSONArray("services").objects() }.firstOrNull { it.getString("service_key") == key }?.getString("label") ?: key

    private fun createTicket(customer: JSONObject, body: JSONObject): Answer {
        val key = body.optString("service_key")
        val category = body.optString("category")
        val priority = body.optString("priority")
        val description = body.optString("description").trim()
        val tvVariant = body.optString("tv_variant")
        val owned = customer.getJSONArray("services").objects().any { (if (it.getString("service_key") == "zero_mobile") "zero" else it.getString("service_key")) == key }
        return when {
            !owned -> Answer(422, message("Ese servicio no está en tu cuenta."))
            categories.optJSONArray(key)?.objects()?.none { it.getString("key") == category } != false -> Answer(422, message("Elige una categoría válida."))
            priorities.objects().none { it.getString("key") == priority } -> Answer(422, message("Elige una prioridad válida."))
            description.isEmpty() -> Answer(422, message("Describe el problema."))
            key == "tv" && tvVariant !in setOf("aftershocktv", "elitetv") -> Answer(422, message("Elige el tipo de TV."))
            key != "tv" && body.has("tv_variant") -> Answer(422, message("El tipo de TV solo aplica a TV."))
            else -> {
                val tickets = customer.getJSONArray("tickets")
                val row = JSONObject().put("id", (tickets.objects().maxOfOrNull { it.getInt("id") } ?: 0) + 1)
                    .put("service_key", key).put("category", category).put("priority", priority)
                    .put("description", description).put("status", "new").put("days_ago", 0)
                if (key == "tv") row.put("tv_variant", tvVariant)
                tickets.put(row)
                Answer(201, JSONObject().put("ticket", ticket(row)))
            }
        }
    }

    private fun ownedService(customer: JSONObject, key: String) =
        customer.getJSONArray("services").objects().firstOrNull { it.getString("service_key") == key }

    private fun savePreferences(customer: JSONObject, key: String, body: JSONObject): Answer {
        val service = ownedService(customer, key) ?: return Answer(404, message("Ese servicio no está en tu cuenta."))
        val days = body.getJSONArray("days_before").ints()
        if (!reminderDays.ints().containsAll(days)) return Answer(422, message("Elige días de recordatorio válidos."))
        service.put("reminders_enabled", body.getBoolean("reminders_enabled")).put("reminder_days", JSONArray(days))
        return ok()
    }

    // The refusal for a payment option the service does not offer, or null when it does.
    private fun optionRefusal(service: JSONObject, mode: String): Answer? {
        val option = service.optJSONObject("billing")?.optJSONArray("options")?.objects()?.firstOrNull { it.getString("mode") == mode }
        if (option == null || !option.getBoolean("enabled")) return Answer(409, message("Esa forma de pago no está disponible."))
        return null
    }

    private fun paymentUrl(customer: JSONObject, service: JSONObject, mode: String) =
        "${settings.getString("payment_base")}/nex5-${customer.getInt("id")}-${service.getString("service_key")}-$mode-${UUID.randomUUID().toString().take(8)}"

    private fun renew(customer: JSONObject, key: String, body: JSONObject): Answer {
        val service = ownedService(customer, key) ?: return Answer(404, message("Ese servicio no está en tu cuenta."))
        val mode = body.optString("mode")
        optionRefusal(service, mode)?.let { return it }
        return Answer(200, JSONObject().put("ok", true).put("data", JSONObject().put("url", paymentUrl(customer, service, mode))))
    }

    private fun checkout(customer: JSONObject, key: String, id: Int, body: JSONObject): Answer {
        val service = ownedService(customer, key)?.takeIf { it.getInt("id") == id } ?: return Answer(404, message("Ese servicio no está en tu cuenta."))
        val mode = body.optString("mode")
        optionRefusal(service, mode)?.let { return it }
        return Answer(200, JSONObject().put("checkout_url", paymentUrl(customer, service, mode)))
    }

    // Signs a Wi-Fi write for the router stand-in (RouterStandIn.kt): the body the router will
    // apply, its hash, the router's endpoint and certificate pin, and a short expiry.
    private fun wifiAuthorize(customer: JSONObject, routerId: String, body: JSONObject): Answer {
        val router = customer.getJSONArray("routers").objects().firstOrNull { it.getString("router_id") == routerId }
            ?: return Answer(404, message("Ese router no está asignado a tu cuenta."))
        val grant = RouterGrant.read() ?: return Answer(503, message("El router no está disponible."))
        val ssid = body.optString("ssid").takeIf { body.has("ssid") }
        val ssid24 = body.optString("ssid_24").takeIf { body.has("ssid_24") }
        val ssid5 = body.optString("ssid_5").takeIf { body.has("ssid_5") }
        val password = body.optString("password").takeIf { body.has("password") }
        val perBand = ssid24 != null || ssid5 != null
        fun ascii(value: String, min: Int, max: Int) = value.length in min..max && value.all { it in ' '..'~' }
        val invalid = when {
            ssid == null && !perBand && password == null -> "No hay cambios Wi-Fi para guardar."
            ssid != null && perBand -> "Elige un nombre común o nombres por frecuencia."
            perBand && !router.optBoolean("wifi_separate_ssids") -> "Este router usa un solo nombre Wi-Fi."
            listOfNotNull(ssid, ssid24, ssid5).any { it.isBlank() || !ascii(it, 1, 32) } -> "Revisa los nombres Wi-Fi."
            password != null && !ascii(password, 8, 63) -> "Revisa la contraseña nueva."
            else -> null
        }
        if (invalid != null) return Answer(422, message(invalid))
        val fields = mutableListOf<Pair<String, Any>>()
        if (perBand) {
            fields += listOf("schema_version" to 2, "update_ssid_24" to (ssid24 != null), "update_ssid_5" to (ssid5 != null), "update_password" to (password != null))
            ssid24?.let { fields += "ssid_24" to it }
            ssid5?.let { fields += "ssid_5" to it }
        } else {
            fields += listOf("update_ssid" to (ssid != null), "update_password" to (password != null))
            ssid?.let { fields += "ssid" to it }
        }
        password?.let { fields += "password" to it }
        fields += "apply" to true
        val routerBody = fields.joinToString(",", "{", "}") { (key, value) ->
            "\"$key\":" + if (value is String) "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\"" else value.toString()
        }
        val hash = sha256Hex(routerBody.toByteArray())
        val exp = System.currentTimeMillis() / 1000 + 120
        return Answer(200, JSONObject().put("ok", true).put("data", JSONObject()
            .put("router_id", routerId)
            .put("action", "wifi.write")
            .put("endpoint", grant.endpoint)
            .put("tls_spki", grant.spki)
            .put("content_type", "application/json")
            .put("body", routerBody)
            .put("body_sha256", hash)
            .put("authorization", RouterGrant.authorization(grant.secret, routerId, hash, exp))
            .put("exp", exp)))
    }

    private fun ok() = Answer(200, JSONObject().put("ok", true))

    private fun message(text: String) = JSONObject().put("ok", false).put("message", text)

    companion object {
        fun defaultSeed(): JSONObject =
            JSONObject(MobileApiStub::class.java.getResourceAsStream("/mobile-api-seed.json")!!.bufferedReader().readText())
    }
}

/**
 * What the router stand-in publishes for the API replacement: where it listens for the HTTPS
 * write, its certificate pin and the secret both sign with. The file is nex5.router.grant.
 */
class RouterGrant(val endpoint: String, val spki: String, val secret: String) {
    companion object {
        fun read(): RouterGrant? {
            val file = File(System.getProperty("nex5.router.grant") ?: return null).takeIf { it.isFile } ?: return null
            val props = java.util.Properties().apply { file.inputStream().use(::load) }
            return RouterGrant(props.getProperty("endpoint"), props.getProperty("spki"), props.getProperty("secret"))
        }

        fun signature(secret: String, text: String): String {
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
            return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
        }

        fun authorization(secret: String, routerId: String, bodySha256: String, exp: Long): String {
            val claims = "$routerId.$bodySha256.$exp"
            return "JRTAUTH1 $claims.${signature(secret, claims)}"
        }
    }
}

fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

fun JSONArray.ints(): List<Int> = List(length()) { getInt(it) }

fun main(args: Array<String>) {
    val stub = MobileApiStub().start(args.firstOrNull()?.toInt() ?: 8046)
    println("Nex5 API stand-in on ${stub.baseUrl}")
}
