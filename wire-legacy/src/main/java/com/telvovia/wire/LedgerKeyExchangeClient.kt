package com.telvovia.wire

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled. For
 * example, a"b becomes a\"b.
 */
private fun jsonEscaped(value: String): String = value.replace("\\", "\\\\").replace("\"", "\\\"")

private fun stringField(source: String, name: String): String? {
    // Takes the first "name": "value" anywhere in source, even inside a nested object. Only \" and
    // \\ are unescaped; other escapes such as \n stay as written.
    val pattern = Regex("""\"${Regex.escape(name)}\"\s*:\s*\"((?:[^\"\\]|\\.)*)\"""")
    return pattern.find(source)?.groupValues?.get(1)
        ?.replace("\\\"", "\"")
        ?.replace("\\\\", "\\")
}

/**
 * Client for the account key-exchange endpoints used to authorize a new
 * device. It only moves already-encrypted key material between the server and
 * the app; every call yields null, false or an empty list on an I/O error or a
 * non-200 response.
 */
class LedgerKeyExchangeClient(private val baseUrl: String = "https://ledger-relay.example") {

    /** New device: asks for the ledger key, announcing its public key. */
    fun requestLedgerKey(token: String, publicKeyBase64: String): Boolean =
        postJson("/api/account/key/request", token, mapOf("publicKey" to publicKeyBase64)) != null

    /** The wrapped key granted to this device, or null if there is none yet. */
    fun ledgerKeyGrant(token: String): String? =
        getJson("/api/account/key/grant", token)?.let { stringField(it, "wrappedKey") }

    /** Trusted device: lists the (device id, public key) pairs waiting for a
     *  grant. */
    fun pendingKeyRequests(token: String): List<Pair<String, String>> {
        val raw = getJson("/api/account/key/requests", token) ?: return emptyList()
        // Matches only brace-free objects that contain deviceId. An entry whose publicKey is
        // missing is dropped by the mapNotNull below.
        val entries = Regex("""\{[^{}]*\"deviceId\"\s*:\s*\"[^\"]*\"[^{}]*\}""")
        return entries.findAll(raw).mapNotNull { match ->
            val deviceId = stringField(match.value, "deviceId") ?: return@mapNotNull null
            val publicKey = stringField(match.value, "publicKey") ?: return@mapNotNull null
            deviceId to publicKey
        }.toList()
    }

    /** Trusted device: sends the ledger key, already wrapped for [deviceId]'s
     *  public key. */
    fun grantLedgerKey(token: String, deviceId: String, wrappedKeyBase64: String): Boolean =
        postJson(
            "/api/account/key/grant",
            token,
            mapOf("deviceId" to deviceId, "wrappedKey" to wrappedKeyBase64),
        ) != null

    private fun postJson(path: String, token: String, fields: Map<String, String>): String? {
        // Keys are not escaped; only values pass through jsonEscaped. For example,
        // {"publicKey":"abc"}.
        val body = fields.entries.joinToString(",", "{", "}") { (key, value) ->
            "\"$key\":\"${jsonEscaped(value)}\""
        }
        return request(path, method = "POST", token = token, body = body)
    }

    private fun getJson(path: String, token: String): String? =
        request(path, method = "GET", token = token, body = null)

    private fun request(path: String, method: String, token: String, body: String?): String? = try {
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // 20 s each for connecting and for reading.
            connectTimeout = 20_000
            readTimeout = 20_000
            setRequestProperty("authorization", "Bearer $token")
            if (body != null) {
                setRequestProperty("content-type", "application/json")
                doOutput = true
            }
            // The body is written before responseCode is read, since reading the status sends the
            // request.
            body?.let { outputStream.use { stream -> stream.write(it.toByteArray(Charsets.UTF_8)) } }
        }
        val status = connection.responseCode
        // errorStream can be null for a non-2xx status, which leaves text empty.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // Only exactly 200 counts as success, so 201 or 204 also yield null and make POST callers
        // report false.
        if (status == 200) text else null
    } catch (e: IOException) {
        null
    }
}
