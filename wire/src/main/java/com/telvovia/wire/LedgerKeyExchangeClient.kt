/*
 * Wraps the server's key-approval endpoints in blocking HTTP calls used both by a device waiting
 * for the key and by one that holds it. Every public call goes through send, which attaches the
 * bearer token and approval header, writes an optional JSON body, and returns the status with the
 * raw reply text, or null when an IOException is thrown. Callers read only the status, or parse
 * the text through Reply.json, turning failures and missing fields into defaults such as Waiting,
 * null or an empty list. A waiting device sends requestLedgerKey and then polls ledgerKeyGrant,
 * while a holder lists pendingKeyRequests or signInRequests and answers with grantLedgerKey,
 * denyLedgerKey or answerSignIn.
 */
package com.telvovia.wire

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** The string value under [name], or null if it is missing or not a JSON string. */
private fun string(json: JsonObject, name: String): String? =
    (json[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/** Whether the value under [name] is the JSON boolean `true`. */
private fun bool(json: JsonObject, name: String): Boolean = (json[name] as? JsonPrimitive)?.booleanOrNull == true

/**
 * Authenticated client for server-mediated ledger-key approval.
 */
class LedgerKeyExchangeClient(private val baseUrl: String = "https://ledger.example") {
    /**
     * True only on status 200; a failed connection gives null and so false.
     */
    fun requestLedgerKey(
        token: String,
        publicKeyBase64: String,
        label: String? = null,
        renew: Boolean = false,
    ): Boolean = send("/api/account/key/request", "POST", token, buildJsonObject {
        put("publicKey", publicKeyBase64)
        // A null or blank label leaves the field out entirely rather than sending an empty one.
        label?.takeIf { it.isNotBlank() }?.let { put("label", it) }
        if (renew) put("renew", true)
    })?.status == 200
    
    sealed interface Grant {
        data class Key(val wrapped: String) : Grant
        data object Denied : Grant
        data object Expired : Grant
        data object Waiting : Grant
    }
    
    /**
     * Any failure, whether no connection, a non-200 status or a body that is not a JSON object,
     * reads as Waiting, so callers keep polling instead of stopping.
     */
    fun ledgerKeyGrant(token: String): Grant {
        val reply = send("/api/account/key/grant", "GET", token) ?: return Grant.Waiting
        if (reply.status != 200) return Grant.Waiting
        val json = reply.json ?: return Grant.Waiting
        // A wrappedKey string wins over both flags, and denied is checked before expired when both
        // are true.
        string(json, "wrappedKey")?.let { return Grant.Key(it) }
        return when {
            bool(json, "denied") -> Grant.Denied
            bool(json, "expired") -> Grant.Expired
            else -> Grant.Waiting
        }
    }
    
    /**
     * Null means the list could not be fetched; a 200 reply without a requests array gives an
     * empty list instead.
     */
    fun pendingKeyRequests(token: String): List<KeyRequest>? {
        val reply = send("/api/account/key/requests", "GET", token) ?: return null
        if (reply.status != 200) return null
        val array = reply.json?.get("requests") as? JsonArray ?: return emptyList()
        // Items lacking a string deviceId or publicKey are dropped, and a missing or non-numeric
        // createdAt becomes 0.
        return array.mapNotNull { item ->
            val json = item as? JsonObject ?: return@mapNotNull null
            KeyRequest(
                deviceId = string(json, "deviceId") ?: return@mapNotNull null,
                label = string(json, "label")?.takeIf { it.isNotBlank() },
                publicKey = string(json, "publicKey") ?: return@mapNotNull null,
                createdAtMillis = (json["createdAt"] as? JsonPrimitive)?.longOrNull ?: 0L,
            )
        }
    }

    /**
     * Status 200 maps to SENT, 410 to EXPIRED, and any other status or a failed connection to
     * FAILED.
     */
    enum class AllowResult { SENT, EXPIRED, FAILED }
    
    fun grantLedgerKey(token: String, deviceId: String, wrappedKeyBase64: String): AllowResult =
        when (send("/api/account/key/grant", "POST", token, buildJsonObject {
            put("deviceId", deviceId)
            put("wrappedKey", wrappedKeyBase64)
        })?.status) {
            200 -> AllowResult.SENT
            410 -> AllowResult.EXPIRED
            else -> AllowResult.FAILED
        }

    fun denyLedgerKey(token: String, deviceId: String): Boolean = send("/api/account/key/deny", "POST", token, buildJsonObject {
        put("deviceId", deviceId)
    })?.status == 200

    fun restartSyncSend(sessionToken: String): RestartReply? = restart(sessionToken, buildJsonObject { put("step", "send") })

    fun restartSyncConfirm(sessionToken: String, code: String): RestartReply? = restart(sessionToken, buildJsonObject {
        put("step", "confirm")
        put("code", code)
    })

    data class RestartReply(val ok: Boolean, val sentTo: String?, val error: String?)

    /**
     * Follows the same null and empty rules as pendingKeyRequests, but ref fills both deviceId and
     * signInRef, so an item without ref is dropped, while a missing publicKey does not drop it.
     */
    fun signInRequests(sessionToken: String): List<KeyRequest>? {
        val reply = send("/api/account/signin-requests", "GET", sessionToken) ?: return null
        if (reply.status != 200) return null
        val array = reply.json?.get("requests") as? JsonArray ?: return emptyList()
        return array.mapNotNull { item ->
            val json = item as? JsonObject ?: return@mapNotNull null
            KeyRequest(
                deviceId = string(json, "ref") ?: return@mapNotNull null,
                label = string(json, "label")?.takeIf { it.isNotBlank() },
                publicKey = string(json, "publicKey") ?: "",
                createdAtMillis = (json["createdAt"] as? JsonPrimitive)?.longOrNull ?: 0L,
                waitEndsAtMillis = (json["waitEndsAt"] as? JsonPrimitive)?.longOrNull,
                signInRef = string(json, "ref") ?: return@mapNotNull null,
            )
        }
    }

    fun answerSignIn(sessionToken: String, ref: String, allow: Boolean, wrappedKeyBase64: String? = null): AllowResult =
        when (send("/api/account/signin-requests/answer", "POST", sessionToken, buildJsonObject {
            put("ref", ref)
            put("allow", allow)
            // The wrapped key goes up only when allowing and one is given; a denial carries just
            // ref and allow=false.
            if (allow && wrappedKeyBase64 != null) put("wrappedKey", wrappedKeyBase64)
        })?.status) {
            200 -> AllowResult.SENT
            410 -> AllowResult.EXPIRED
            else -> AllowResult.FAILED
        }
    
    /**
     * ok needs status 200, but sentTo and error are read whatever the status, so a failed step can
     * still report its error text; null only when the connection failed.
     */
    private fun restart(sessionToken: String, body: JsonObject): RestartReply? {
        val reply = send("/api/account/key/restart", "POST", sessionToken, body) ?: return null
        return RestartReply(ok = reply.status == 200, sentTo = reply.json?.let { string(it, "sentTo") }, error = reply.json?.let { string(it, "error") })
    }

    private class Reply(val status: Int, val text: String) {
        /**
         * Parsed again on each access; text that is not a JSON object, including the empty text of
         * a body-less reply, gives null.
         */
        val json: JsonObject? get() = try { Json.parseToJsonElement(text) as? JsonObject } catch (_: Throwable) { null }
    }

    private fun send(path: String, method: String, token: String, body: JsonObject? = null): Reply? = try {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Connecting and reading may each take up to 20 seconds; a timeout is an IOException and
        // so makes send return null.
        connection.connectTimeout = 20_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("authorization", "Bearer $token")
        connection.setRequestProperty("x-telvovia-key-approval", "1")
        if (body != null) {
            connection.setRequestProperty("content-type", "application/json")
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val status = connection.responseCode
        // Non-2xx replies are read from the error stream, which can be null; a missing stream
        // leaves the text empty.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        connection.disconnect()
        Reply(status, text)
    } catch (_: IOException) { null }
}
