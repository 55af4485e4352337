/*
 * Calls the mobile JSON API over one shared OkHttp client and turns each reply into an ApiResult.
 * Each public call builds its path and optional JSONObject body and passes them to request(),
 * which runs sendJrApiRequest on the IO dispatcher and returns a status and text pair. The call
 * then checks the status range and reads the text with org.json, catching its own parse failures
 * as an Error, usually one without a status. Lookups for the API host try the system resolver
 * first and fall back to DNS over HTTPS. The clients and resolvers are lazy singletons, built on
 * first use and shared by every later call.
 */
package com.velvanex.nativepilot

import java.net.InetAddress
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the mobile API. Every call goes through request(), so a transport failure shows up as
 * status 0 with the error text as body and never as an exception.
 */
object JrApi {
    /**
     * The API base: the system property nex5.api.base when set, else the production host.
     */
    val BASE_URL: String get() = System.getProperty("nex5.api.base") ?: "https://api.acmenet.example"
    /**
     * Only this host name gets the DoH fallback in jrAdaptiveDns; if BASE_URL is pointed at
     * another host through the system property, that host is resolved by the system resolver
     * alone.
     */
    private const val JR_API_HOST = "api.acmenet.example"
    private const val VERSION_PATH = "/api/mobile/version"

    /**
     * Client that carries only the DNS-over-HTTPS queries. It has no custom Dns, and its 8-second
     * connect and read timeouts bound how long a fallback lookup can take.
     */
    private val dohBootstrapClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Fallback resolver that queries the public Cloudflare resolver over HTTPS. The fixed
     * bootstrap addresses let it reach its own endpoint without a system lookup, so it can still
     * answer when system DNS is what failed. It asks for IPv4 answers only and sends each query as
     * a POST.
     */
    private val jrPublicDns: DnsOverHttps by lazy {
        DnsOverHttps.Builder()
            .client(dohBootstrapClient)
            .url("https://cloudflare-dns.com/dns-query".toHttpUrl())
            .bootstrapDnsHosts(
                InetAddress.getByName("1.1.1.1"),
                InetAddress.getByName("1.0.0.1")
            )
            .includeIPv6(false)
            .post(true)
            .build()
    }

    /**
     * Resolver for apiHttpClient: the API host gets a system lookup with a DoH fallback, and every
     * other host gets the system lookup alone.
     */
    private val jrAdaptiveDns: Dns by lazy {
        object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                // Names are compared ignoring case, so an upper-case host still takes the fallback
                // path. For other hosts a system failure propagates unchanged.
                if (!hostname.equals(JR_API_HOST, ignoreCase = true)) {
                    return Dns.SYSTEM.lookup(hostname)
                }

                try {
                    // An empty system answer is treated the same as a thrown exception: both fall
                    // through to the DoH lookup below.
                    val systemAnswers = Dns.SYSTEM.lookup(hostname)
                    if (systemAnswers.isNotEmpty()) return systemAnswers
                } catch (_: Exception) {
                    // Si el DNS del sistema falla, se resuelve con DNS sobre HTTPS abajo.
                }

                // If DoH also fails, this throws. The catch in sendJrApiRequest() then turns the
                // failure into status 0.
                return jrPublicDns.lookup(hostname)
            }
        }
    }

    /**
     * Client used for the API calls, with jrAdaptiveDns as its resolver. The lazy delegate builds
     * it once under synchronization, so every call shares one connection pool.
     */
    internal val apiHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(jrAdaptiveDns)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Returns the HTTP status and body text, through sendJrApiRequest. Any exception from DNS,
     * connecting, timeouts or reading the body becomes status 0 with the error text.
     */
    private suspend fun request(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null,
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        // Dispatchers.IO keeps the blocking OkHttp call off the caller's thread. sendJrApiRequest
        // takes the path first and the method last, the reverse of request().
        sendJrApiRequest(path, token, body, method)
    }

    /**
     * Picks the text shown for a failed call. A JSON body supplies its message field, and the
     * fallback is used when that field is absent or blank, so {"message":""} gives the fallback. A
     * body that is not JSON, such as the exception text request() returns on a transport failure,
     * is shown as is, cut to 180 characters. An empty body also gives the fallback. Either result
     * then goes through nex5DisplayBrand.
     */
    private fun errorMessage(text: String, fallback: String): String {
        val message = try {
            JSONObject(text).optString("message", fallback).ifBlank { fallback }
        } catch (_: Exception) {
            if (text.isBlank()) fallback else text.take(180)
        }
        return message.nex5DisplayBrand()
    }

    suspend fun ping(): ApiResult<Boolean> {
        // Only an exact 200 counts as reachable; a 204 or any other 2xx becomes an Error.
        val (status, text) = request("GET", "/api/mobile/ping")
        return if (status == 200) ApiResult.Success(true) else ApiResult.Error(errorMessage(text, "No se pudo conectar con Acmenet."), status)
    }

    suspend fun androidReleasePolicy(): ApiResult<AndroidReleasePolicy> {
        val (status, text) = request("GET", VERSION_PATH)
        // Any non-200 status gives this fixed message with the real status, and the server text is
        // never shown.
        if (status != 200) return ApiResult.Error("No se pudo verificar la versión.", status)
        return try {
            val root = JSONObject(text)
            ApiResult.Success(
                AndroidReleasePolicy(
                    latestVersionCode = root.getInt("latest_version_code"),
                    minimumVersionCode = root.getInt("minimum_version_code"),
                    latestVersionName = root.getString("latest_version_name"),
                )
            )
        } catch (_: Exception) {
            // A 200 whose body lacks one of the three fields, or holds a version code that cannot
            // be read as an int, is reported with status 503. By status alone, callers cannot tell
            // it from a real 503.
            ApiResult.Error("No se pudo verificar la versión.", 503)
        }
    }

    /**
     * Names go through ClientIdRequestValidation.nameInput before sending, while phone and
     * requestId are sent as given.
     */
    suspend fun requestClientId(firstName: String, lastName: String, phone: String, requestId: String): ApiResult<Boolean> {
        val body = JSONObject()
            .put("first_name", ClientIdRequestValidation.nameInput(firstName))
            .put("last_name", ClientIdRequestValidation.nameInput(lastName))
            .put("phone", phone)
            .put("request_id", requestId)
        val (status, text) = request("POST", "/api/mobile/id-request", body = body)
        val json = runCatching { JSONObject(text) }.getOrNull()
        // Success needs a status from 200 to 202 and accepted set to true. A 201 with accepted
        // false, or a 200 whose body is not JSON, falls to the error path, where such a status
        // maps to the generic fallback.
        if (status in 200..202 && json?.optBoolean("accepted") == true) return ApiResult.Success(true)
        val fallback = when (status) {
            400, 409, 422 -> "Revisa tus datos y vuelve a intentarlo."
            429 -> "Ya recibimos varias solicitudes. Intenta más tarde."
            else -> "No pudimos enviar la solicitud. Comprueba tu conexión e inténtalo de nuevo."
        }
        // A non-blank server message wins; otherwise the status-based fallback is used. Unlike
        // errorMessage, a body that is not JSON is never shown.
        return ApiResult.Error(json?.optString("message")?.ifBlank { fallback } ?: fallback, status)
    }

    suspend fun activate(code: String): ApiResult<ActivationData> {
        // The activation code is normalized through clientIdInput before it is sent.
        val body = JSONObject().put("activation_code", ClientIdRequestValidation.clientIdInput(code))
        val (status, text) = request("POST", "/api/mobile/activate", body = body)
        if (status !in 200..299) return ApiResult.Error(errorMessage(text, "Código de activación no válido."), status)
        return try {
            val root = JSONObject(text)
            // Both token and data are required. If either is missing, or parseBootstrap cannot
            // read data, the call ends in the catch below, whose Error carries no status.
            ApiResult.Success(ActivationData(root.getString("token"), parseBootstrap(root.getJSONObject("data"))))
        } catch (_: Exception) {
            ApiResult.Error("La respuesta de activación no es válida.")
        }
    }

    suspend fun bootstrap(token: String): ApiResult<BootstrapData> {
        val (status, text) = request("GET", "/api/mobile/bootstrap", token)
        if (status !in 200..299) return ApiResult.Error(errorMessage(text, "No se pudo actualizar la cuenta."), status)
        return try {
            // The payload sits under data; a missing data or customer object throws here or inside
            // parseBootstrap and becomes the Error below.
            ApiResult.Success(parseBootstrap(JSONObject(text).getJSONObject("data")))
        } catch (_: Exception) {
            ApiResult.Error("No se pudieron interpretar los datos.")
        }
    }

    suspend fun alerts(token: String): ApiResult<List<JrAlert>> {
        val (status, text) = request("GET", "/api/mobile/alerts", token)
        if (status !in 200..299) return ApiResult.Error(errorMessage(text, "No se pudieron cargar las alertas."), status)
        return try {
            // A missing alerts array yields an empty list rather than an error.
            val rows = JSONObject(text).optJSONArray("alerts") ?: JSONArray()
            ApiResult.Success(
                buildList(rows.length()) {
                    for (i in 0 until rows.length()) {
                        // A row that is not an object throws and fails the whole list, not just
                        // that entry. Missing fields fall back to 0, an empty string or false.
                        val row = rows.getJSONObject(i)
                        add(
                            JrAlert(
                                id = row.optInt("id"),
                                kind = row.optString("kind"),
                                title = row.optString("title"),
                                body = row.optString("body"),
                                destination = row.nullableString("destination"),
                                createdAt = row.optString("created_at"),
                                isRead = row.optBoolean("is_read"),
                            )
                        )
                    }
                }
            )
        } catch (_: Exception) {
            ApiResult.Error("No se pudieron interpretar las alertas.")
        }
    }

    suspend fun readAlert(token: String, alertId: Int): ApiResult<Boolean> {
        // The alert id is an Int placed straight into the path, and an empty JSON object is sent
        // as the body.
        val (status, text) = request("POST", "/api/mobile/alerts/$alertId/read", token, JSONObject())
        return if (status in 200..299) ApiResult.Success(true) else ApiResult.Error(errorMessage(text, "No se pudo marcar la alerta."), status)
    }

    suspend fun clearReadAlerts(token: String): ApiResult<Boolean> {
        val (status, text) = request("POST", "/api/mobile/alerts/clear-read", token, JSONObject())
        return if (status in 200..299) ApiResult.Success(true) else ApiResult.Error(errorMessage(text, "No se pudieron borrar las alertas leídas."), status)
    }

    suspend fun readAllAlerts(token: String): ApiResult<Boolean> {
        val (status, text) = request("POST", "/api/mobile/alerts/read-all", token, JSONObject())
        return if (status in 200..299) ApiResult.Success(true) else ApiResult.Error(errorMessage(text, "No se pudieron marcar las alertas."), status)
    }

    suspend fun importantMessages(token: String): ApiResult<List<JrImportantMessage>> {
        val (status, text) = request("GET", "/api/mobile/important-messages", token)
        if (status !in 200..299) return ApiResult.Error(errorMessage(text, "No se pudieron cargar los mensajes."), status)
        return try {
            // Each row's id becomes recipientId, the per-recipient value that readImportantMessage
            // puts in its path, while message_id is kept separately.
            val rows = JSONObject(text).optJSONArray("messages") ?: JSONArray()
            ApiResult.Success(
                buildList(rows.length()) {
                    for (i in 0 until rows.length()) {
                        val row = rows.getJSONObject(i)
                        add(
                            JrImportantMessage(
                                recipientId = row.optInt("id"),
                                messageId = row.optInt("message_id"),
                                title = row.optString("title"),
                                body = row.optString("body"),
                                audience = row.optString("audience"),
                                createdAt = row.optString("created_at"),
                                isRead = row.optBoolean("is_read"),
                            )
                        )
                    }
                }
            )
        } catch (_: Exception) {
            ApiResult.Error("No se pudieron interpretar los mensajes.")
        }
    }

    suspend fun readImportantMessage(token: String, recipientId: Int): ApiResult<Boolean> {
        val (status, text) = request("POST", "/api/mobile/important-messages/$recipientId/read", token, JSONObject())
        return if (status in 200..299) ApiResult.Success(true) else ApiResult.Error(errorMessage(text, "No se pudo marcar el mensaje."), status)
    }

    suspend fun readAllImportantMessages(token: String): ApiResult<Boolean> {
        val (status, text) = request("POST", "/api/mobile/important-messages/read-all", token, JSONObject())
        return if (status in 200..299) ApiResult.Success(true) else ApiResult.Error(errorMessage(text, "No se pudieron marcar los mensajes."), status)
    }

    suspend fun setImportantMessagesEnabled(token: String, enabled: Boolean): ApiResult<Boolean> {
        val (status, text) = request(
            "POST",
            "/api/mobile/important-messages/preferences",
            token,
            JSONObject().put("enabled", enabled),
        )
        return if (status in 200..299) ApiResult.Success(true) else ApiResult.Error(errorMessage(text, "No se pudo guardar la preferencia."), status)
    }

    suspend fun tickets(token: String): ApiResult<List<JrTicket>> {
        val (status, text) = request("GET", "/api/mobile/tickets", token)
        if (status !in 200..299) return ApiResult.Error(errorMessage(text, "No se pudieron cargar los tickets."), status)
        return try {
            val rows = JSONObject(text).optJSONArray("tickets") ?: JSONArray()
            // Rows go through parseTicket, so one row that is not an object fails the whole list.
            ApiResult.Success(buildList(rows.length()) { for (i in 0 until rows.length()) add(parseTicket(rows.getJSONObject(i))) })
        } catch (_: Exception) {
            ApiResult.Error("No se pudieron interpretar los tickets.")
        }
    }

    suspend fun createTicket(
        token: String,
        serviceKey: String,
        category: String,
        priority: String,
        description: String,
        tvVariant: String? = null,
    ): ApiResult<JrTicket> {
        val body = JSONObject()
            .put("service_key", serviceKey)
            .put("category", category)
            .put("priority", priority)
            .put("description", description)
        // tv_variant is sent only when non-blank; null, empty or whitespace leaves the key out of
        // the body entirely.
        if (!tvVariant.isNullOrBlank()) body.put("tv_variant", tvVariant)
        val (status, text) = request("POST", "/api/mobile/tickets", token, body)
        if (status !in 200..299) return ApiResult.Error(errorMessage(text, "No se pudo crear el ticket."), status)
        return try {
            // The created ticket comes back under ticket. If it cannot be read, the message below
            // tells the user the ticket was received.
            ApiResult.Success(parseTicket(JSONObject(text).getJSONObject("ticket")))
        } catch (_: Exception) {
            ApiResult.Error("El ticket fue recibido, pero la respuesta no pudo interpretarse.")
        }
    }

    suspend fun savePreferences(token: String, serviceKey: String, enabled: Boolean, days: Set<Int>): ApiResult<Boolean> {
        // Days are sent largest first, and the Set already rules out duplicates, so {1, 7, 3} goes
        // out as [7, 3, 1].
        val daysArray = JSONArray().also { array -> days.sortedDescending().forEach(array::put) }
        val body = JSONObject()
            .put("reminders_enabled", enabled)
            .put("days_before", daysArray)
        val (status, text) = request("POST", "/api/mobile/services/$serviceKey/preferences", token, body)
        return if (status in 200..299) ApiResult.Success(true) else ApiResult.Error(errorMessage(text, "No se pudieron guardar los recordatorios."), status)
    }

    suspend fun registerPush(token: String, fcmToken: String, appVersion: String, deviceModel: String): ApiResult<Boolean> {
        val body = JSONObject().put("token", fcmToken).put("app_version", appVersion).put("device_model", deviceModel)
        val (status, text) = request("POST", "/api/mobile/push/register", token, body)
        return if (status in 200..299) ApiResult.Success(true) else ApiResult.Error(errorMessage(text, "No se pudo registrar Push."), status)
    }
    /**
     * Status and body are discarded, so a failed logout is silent to the caller.
     */
    suspend fun logout(token: String) { request("POST", "/api/mobile/logout", token, JSONObject()) }

    /**
     * Builds BootstrapData from the data object. customer must be present, because getJSONObject
     * throws without it and the caller's catch turns that into an Error. A missing list or map
     * becomes empty, and scalar fields fall back to org.json defaults.
     */
    private fun parseBootstrap(data: JSONObject): BootstrapData {
        val customer = data.getJSONObject("customer")
        val parsedCustomer = JrCustomer(customer.optInt("id"), customer.optString("name"), customer.nullableString("phone"))
        val serviceRows = data.optJSONArray("services") ?: JSONArray()
        val services = buildList(serviceRows.length()) {
            for (i in 0 until serviceRows.length()) {
                val row = serviceRows.getJSONObject(i)
                val prefs = row.optJSONObject("prefs") ?: JSONObject()
                // prefs keys are JSON strings, and only those that parse as an Int are kept, so
                // {"7":true,"x":true} becomes {7=true}.
                val prefsMap = buildMap {
                    val keys = prefs.keys()
                    while (keys.hasNext()) {
                        val rawKey = keys.next()
                        rawKey.toIntOrNull()?.let { put(it, prefs.optBoolean(rawKey)) }
                    }
                }
                val serviceKey = row.optString("service_key")
                // The label comes from jrServiceLabel, given the key and the server's label.
                // days_left is null when the key is missing or JSON null, and expires_display
                // defaults to a dash.
                add(
                    JrService(
                        id = row.optInt("id"),
                        serviceKey = serviceKey,
                        label = jrServiceLabel(serviceKey, row.optString("label")),
                        status = row.optString("status"),
                        displayStatus = row.optString("display_status"),
                        statusClass = row.optString("status_class"),
                        expiresOn = row.nullableString("expires_on"),
                        expiresDisplay = row.optString("expires_display", "—"),
                        daysLeft = if (row.isNull("days_left")) null else row.optInt("days_left"),
                        noExpiration = row.optBoolean("no_expiration"),
                        remindersEnabled = row.optBoolean("reminders_enabled"),
                        prefs = prefsMap,
                        billing = parseNex5Billing(row.optJSONObject("billing")),
                    )
                )
            }
        }
        val countsJson = data.optJSONObject("ticket_counts") ?: JSONObject()
        // Counts missing from ticket_counts read as 0.
        val counts = TicketCounts(countsJson.optInt("new"), countsJson.optInt("working"), countsJson.optInt("resolved"), countsJson.optInt("open"))
        val categoriesJson = data.optJSONObject("ticket_categories") ?: JSONObject()
        // Each category key maps to its own option list, and a key whose value is not an array
        // gets an empty list.
        val categories = buildMap {
            val keys = categoriesJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val rows = categoriesJson.optJSONArray(key) ?: JSONArray()
                put(key, buildList(rows.length()) { for (index in 0 until rows.length()) {
                    val row = rows.getJSONObject(index); add(JrOption(row.optString("key"), row.optString("label")))
                } })
            }
        }
        val priorities = data.optJSONArray("priorities") ?: JSONArray()
        val reminders = data.optJSONArray("reminder_days") ?: JSONArray()
        // important_messages_enabled defaults to true when absent, and whatsapp_number falls back
        // to a built-in number. reminder_days entries that are not numbers read as 0.
        return BootstrapData(
            customer = parsedCustomer,
            services = services,
            unreadAlerts = data.optInt("unread_alerts"),
            unreadImportantMessages = data.optInt("unread_important_messages"),
            importantMessagesEnabled = data.optBoolean("important_messages_enabled", true),
            ticketCounts = counts,
            ticketCategories = categories,
            priorities = buildList(priorities.length()) { for (index in 0 until priorities.length()) {
                val row = priorities.getJSONObject(index); add(JrOption(row.optString("key"), row.optString("label")))
            } },
            reminderDays = buildList(reminders.length()) { for (i in 0 until reminders.length()) add(reminders.optInt(i)) },
            whatsappNumber = data.optString("whatsapp_number", "15555550100"),
        )
    }

    suspend fun routers(token: String): ApiResult<List<JrRouter>> {
        val (status, text) = request("GET", "/api/mobile/routers", token)
        if (status !in 200..299) {
            return ApiResult.Error(errorMessage(text, "No se pudieron cargar tus routers."), status)
        }

        return try {
            // The routers array sits under data, and a missing data object fails the whole call.
            val data = JSONObject(text).getJSONObject("data")
            val rows = data.optJSONArray("routers") ?: JSONArray()
            ApiResult.Success(buildList {
                for (index in 0 until rows.length()) {
                    val row = rows.getJSONObject(index)
                    // wifiSeparateSsids is true only for a real JSON boolean true, so the string
                    // "true" or the number 1 gives false. optBoolean for inventory_present also
                    // accepts the string "true".
                    add(
                        JrRouter(
                            assignmentId = row.optInt("assignment_id"),
                            routerId = row.optString("router_id"),
                            alias = row.optString("alias"),
                            name = row.optString("name"),
                            hostname = row.optString("hostname"),
                            model = row.optString("model"),
                            stage = row.optString("stage"),
                            inventoryPresent = row.optBoolean("inventory_present", false),
                            assignedAt = row.optString("assigned_at"),
                            wifiSeparateSsids = row.opt("wifi_separate_ssids") == true,
                        )
                    )
                }
            })
        } catch (_: Exception) {
            ApiResult.Error("No se pudieron interpretar los routers asignados.")
        }
    }

    suspend fun wifiAuthorize(
        token: String,
        routerId: String,
        changes: JrWifiChanges,
    ): ApiResult<JrWifiWriteAuthorization> {
        // Invalid changes are rejected locally, so no request is sent and the Error has no status.
        changes.validationError()?.let { return ApiResult.Error(it) }
        val requestBody = JSONObject()
        // The body is exactly the fields from requestFields, so matchesAuthorizedBody later
        // compares the reply against values from the same changes object.
        changes.requestFields().forEach { (key, value) -> requestBody.put(key, value) }

        val (status, text) = request(
            method = "POST",
            path = "/api/mobile/routers/$routerId/wifi-authorize",
            token = token,
            body = requestBody,
        )
        if (status !in 200..299) {
            return ApiResult.Error(errorMessage(text, "No se pudo autorizar el cambio Wi-Fi."), status)
        }

        return try {
            val root = JSONObject(text)
            val data = root.getJSONObject("data")
            // Every field is required; a missing one, or an exp that is not numeric, throws and
            // lands in the catch.
            val result = JrWifiWriteAuthorization(
                routerId = data.getString("router_id"),
                action = data.getString("action"),
                endpoint = data.getString("endpoint"),
                tlsSpki = data.getString("tls_spki"),
                contentType = data.getString("content_type"),
                body = data.getString("body"),
                bodySha256 = data.getString("body_sha256"),
                authorization = data.getString("authorization"),
                expiresAt = data.getLong("exp")
            )
            // The reply is accepted only when all of these hold: ok is true, it names the same
            // router ignoring case, the action and content type match exactly, and the returned
            // body matches the requested changes. A reply naming AB12 for a request to ab12
            // passes, and one naming another router fails.
            if (root.optBoolean("ok", false) &&
                result.routerId.equals(routerId, ignoreCase = true) &&
                result.action == "wifi.write" &&
                result.contentType == "application/json" &&
                changes.matchesAuthorizedBody(result.body)
            ) {
                ApiResult.Success(result)
            } else {
                ApiResult.Error("La autorización Wi-Fi no es válida para este router.")
            }
        } catch (_: Exception) {
            ApiResult.Error("La respuesta de autorización Wi-Fi no es válida.")
        }
    }

    /**
     * A missing or null ticket_code becomes # plus the id, so id 42 gives #42. resolved_at is null
     * when it is absent, null or blank.
     */
    private fun parseTicket(row: JSONObject) = JrTicket(
        id = row.optInt("id"),
        ticketCode = row.optString("ticket_code", "#${row.optInt("id")}"),
        serviceKey = row.optString("service_key"),
        serviceLabel = jrServiceLabel(row.optString("service_key"), row.optString("service_label")),
        category = row.optString("category"),
        categoryLabel = row.optString("category_label"),
        priority = row.optString("priority"),
        priorityLabel = row.optString("priority_label"),
        description = row.optString("description"),
        status = row.optString("status"),
        statusLabel = row.optString("status_label"),
        createdAt = row.optString("created_at"),
        updatedAt = row.optString("updated_at"),
        resolvedAt = row.nullableString("resolved_at"),
    )
    // Solo se acepta la URL de pago que devuelve el servidor si pasa isNex5PaymentUrl.
    suspend fun renewal(token: String, serviceKey: String, mode: String): ApiResult<String> {
        // URLEncoder uses form encoding, so a space in the key becomes + rather than %20.
        val encodedService = URLEncoder.encode(serviceKey, "UTF-8")
        val (httpStatus, responseText) = request(
            method = "POST",
            path = "/api/mobile/services/$encodedService/renew",
            token = token,
            body = JSONObject().put("mode", mode),
        )

        // The body is parsed even on a non-2xx response so a server message can be shown. Errors
        // here carry no status. A transport failure (error text, not JSON) lands in the catch.
        return try {
            val root = JSONObject(responseText)
            val url = root.optJSONObject("data")?.optString("url").orEmpty()

            // Success needs a 2xx status, ok true and a URL that isNex5PaymentUrl accepts. When
            // data or url is absent, the empty string is still handed to that check.
            if (httpStatus in 200..299 && root.optBoolean("ok") && isNex5PaymentUrl(url)) {
                ApiResult.Success(url)
            } else {
                ApiResult.Error(
                    root.optString("message").ifBlank {
                        "No pudimos abrir el pago. Intenta otra vez."
                    }
                )
            }
        } catch (_: Exception) {
            ApiResult.Error("No pudimos abrir el pago. Intenta otra vez.")
        }
    }

    /**
     * A missing key, JSON null and a blank string all give null, so {"phone":"  "} yields null
     * while "0" stays "0".
     */
    private fun JSONObject.nullableString(key: String): String? =
        if (!has(key) || isNull(key)) null else optString(key).ifBlank { null }
}
