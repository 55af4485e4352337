/*
 * Sends JSON requests to the JrApi base URL and returns the HTTP status code paired with the raw
 * body text. sendJrApiRequest sets the headers, adds a bearer token when one is given, picks the
 * HTTP method and runs the call synchronously. authorizedJsonRequest wraps it for authenticated
 * POSTs that must succeed. A 426 reply calls Nex5VersionAccess.requireUpdate before the result is
 * returned.
 */
package com.velvanex.nativepilot

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun sendJrApiRequest(
    path: String,
    token: String?,
    body: JSONObject?,
    method: String,
): Pair<Int, String> {
    return try {
        val builder = Request.Builder()
            .url(JrApi.BASE_URL + path)
            .header("Accept", "application/json")
            .header("X-Nex5-Version-Code", BuildConfig.VERSION_CODE.toString())
            .header("X-Nex5-Platform", "android")
        if (path == "/api/mobile/version") builder.header("Cache-Control", "no-cache")
        token?.let { builder.header("Authorization", "Bearer $it") }
        val requestBody = body?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
        // PUT and POST get an empty body when none is given, because OkHttp requires one for them;
        // GET ignores the body.
        when (method.uppercase()) {
            "GET" -> builder.get()
            "PUT" -> builder.put(requestBody ?: ByteArray(0).toRequestBody(null))
            "POST" -> builder.post(requestBody ?: ByteArray(0).toRequestBody(null))
            "DELETE" -> if (requestBody == null) builder.delete() else builder.delete(requestBody)
            else -> builder.method(method, requestBody)
        }
        // The version check uses a shorter overall timeout
        val client = if (path == "/api/mobile/version") {
            JrApi.apiHttpClient.newBuilder()
                .callTimeout(12, TimeUnit.SECONDS)
                .build()
        } else {
            JrApi.apiHttpClient
        }
        client.newCall(builder.build()).execute().use { response ->
            val responseBody = response.body.string()
            if (response.code == 426) Nex5VersionAccess.requireUpdate()
            response.code to responseBody
        }
    } catch (error: Exception) {
        // Any failure returns status 0 with the exception message, so callers must treat 0 as "no
        // response" rather than as an HTTP code.
        0 to (error.message ?: "Error de conexión.")
    }
}

/**
 * POSTs body with the session token and returns the parsed 2xx answer. Any other status, or a
 * transport failure, throws with the server's text.
 */
internal suspend fun authorizedJsonRequest(token: String, path: String, body: JSONObject): JSONObject {
    val (status, text) = sendJrApiRequest(path, token, body, "POST")
    // Example: status 404 with the body "not found" throws "HTTP 404: not found"; status 0 also
    // ends up here.
    if (status !in 200..299) throw IllegalStateException("HTTP $status: $text")
    return JSONObject(text)
}
