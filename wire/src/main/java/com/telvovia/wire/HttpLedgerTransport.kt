/*
 * Sends ledger and photo requests over HttpURLConnection, with the device token as a bearer
 * header. Every public method goes through call, which sets headers, writes any body, reads the
 * reply and returns a Response holding the status, the bytes and the ETag. Photo methods pass
 * through photoCall, which picks the photo path and a longer timeout.
 */
package com.telvovia.wire

import com.telvovia.domain.LedgerSyncClient
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The high-level ledger transport: a device token, sent as a bearer token, is the entire credential.
 * Talks plain HttpURLConnection.
 */
class HttpLedgerTransport(
    private val baseUrl: String = "https://sync.example",
) : LedgerSyncClient.Transport, LedgerSyncClient.PhotoTransport {

    override fun get(deviceToken: String): LedgerSyncClient.Response =
        call("GET", deviceToken, body = null, precondition = null)

    /**
     * A null ifMatch becomes "*", so a first upload sends if-none-match: * and asks the server to
     * create only; an ETag such as "abc" sends if-match: abc instead.
     */
    override fun put(deviceToken: String, body: ByteArray, ifMatch: String?): LedgerSyncClient.Response =
        call("PUT", deviceToken, body, precondition = ifMatch ?: "*")

    override fun head(deviceToken: String, ref: String): Int =
        photoCall("HEAD", deviceToken, ref, body = null).status

    override fun get(deviceToken: String, ref: String): LedgerSyncClient.Response =
        photoCall("GET", deviceToken, ref, body = null)

    override fun put(deviceToken: String, ref: String, body: ByteArray): Int =
        photoCall("PUT", deviceToken, ref, body).status

    private fun photoCall(
        method: String, deviceToken: String, ref: String, body: ByteArray?,
    ): LedgerSyncClient.Response {
        // Encoding keeps characters such as / in the ref inside a single path segment.
        val encoded = URLEncoder.encode(ref, "UTF-8")
        // The "*" precondition is only sent on PUT, because headers are set only when there is a
        // body.
        return call(method, deviceToken, body, precondition = "*",
            path = "/api/sync/photo/$encoded", timeoutMs = 60000)
    }

    private fun call(
        method: String,
        deviceToken: String,
        body: ByteArray?,
        precondition: String?,
        path: String = "/api/sync",
        timeoutMs: Int = 20000,
    ): LedgerSyncClient.Response {
        val conn = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            setRequestProperty("authorization", "Bearer $deviceToken")
            if (body != null) {
                setRequestProperty("content-type", "application/octet-stream")
                // Callers that pass a body always pass a non-null precondition, so the !! holds.
                if (precondition == "*") setRequestProperty("if-none-match", "*")
                else setRequestProperty("if-match", precondition!!)
                doOutput = true
            }
        }
        return try {
            if (body != null) conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            val bytes = when {
                // A 204 has no body to read, and errorStream may be null, so both cases give an
                // empty array.
                code == 204 -> ByteArray(0)
                code in 200..299 -> conn.inputStream.use { it.readBytes() }
                else -> conn.errorStream?.use { it.readBytes() } ?: ByteArray(0)
            }
            LedgerSyncClient.Response(code, bytes, conn.getHeaderField("etag"))
        } catch (e: IOException) {
            LedgerSyncClient.Response(0, ByteArray(0), null)   // I/O failure → status 0, empty body
        } finally {
            // Runs on every path, including after an I/O failure.
            conn.disconnect()
        }
    }
}
