/*
 * STAND-IN, not the real server: a small in-memory replacement for the sync and report server
 * that the wire layer talks to, for its tests and its example. It keeps one account, where each
 * bearer token is one device, and does the real work on that state: the ledger with its ETag, goal
 * photos, and problem reports. Sync calls without a bearer token get 401; reports need none, as
 * ProblemReport sends none. Nothing is kept on disk.
 *
 * Start it with: mvn -q -pl stubs exec:java -Dexec.args=PORT   (0 for any free port)
 */
package com.telvovia.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class StubServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://localhost:${server.address.port}"

    /** Accepted problem reports, oldest first. */
    val reports: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    // The server's one dispatcher thread runs every handler, so the state needs no locks.
    private val devices = HashMap<String, String>()
    private var ledger: ByteArray? = null
    private var etag: String? = null
    private var version = 0
    private val photos = HashMap<String, ByteArray>()

    init {
        server.createContext("/") { exchange -> exchange.use { handle(Call(it)) } }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(call: Call) {
        if (call.path == "/api/report") return report(call)
        val token = call.bearer ?: return call.reply(401)
        // A device id of its own, so no reply reveals another device's token.
        devices.getOrPut(token) { "device-${devices.size + 1}" }
        when {
            call.path == "/api/sync" -> sync(call)
            call.path.startsWith(PHOTO) -> photo(call, URLDecoder.decode(call.path.removePrefix(PHOTO), Charsets.UTF_8))
            else -> call.reply(404)
        }
    }

    private fun sync(call: Call) = when (call.method) {
        "GET" -> ledger?.let { call.reply(200, it, etag) } ?: call.reply(404)
        "PUT" -> {
            // if-none-match: * creates only; if-match replaces only the version it names.
            val create = call.header("if-none-match") == "*"
            if (if (create) ledger == null else ledger != null && call.header("if-match") == etag) {
                ledger = call.body
                etag = "\"${++version}\""
                call.reply(200, etag = etag)
            } else {
                call.reply(412)
            }
        }
        else -> call.reply(405)
    }

    private fun photo(call: Call, ref: String) = when (call.method) {
        "PUT" -> if (ref in photos) call.reply(412) else call.reply(200).also { photos[ref] = call.body }
        "HEAD" -> call.reply(if (ref in photos) 200 else 404)
        "GET" -> photos[ref]?.let { call.reply(200, it) } ?: call.reply(404)
        else -> call.reply(405)
    }

    private fun report(call: Call) {
        val report = call.json
        val kind = (report?.get("kind") as? JsonPrimitive)?.contentOrNull
        if (call.method != "POST" || report == null || kind !in setOf("crash", "report", "feature")) return call.reply(400)
        reports += report
        println("report received: $report")
        call.reply(200)
    }

    /** One request: what was asked, and the one reply it gets. */
    private class Call(private val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.rawPath
        val body: ByteArray = exchange.requestBody.readBytes()
        val json: JsonObject? get() = runCatching { Json.parseToJsonElement(String(body, Charsets.UTF_8)) as? JsonObject }.getOrNull()
        val bearer: String? = header("authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.ifBlank { null }

        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

        fun reply(status: Int, bytes: ByteArray = ByteArray(0), etag: String? = null) {
            etag?.let { exchange.responseHeaders.set("etag", it) }
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        }

        fun reply(status: Int, json: JsonObject) {
            exchange.responseHeaders.set("content-type", "application/json")
            reply(status, json.toString().toByteArray(Charsets.UTF_8))
        }
    }

    private companion object {
        const val PHOTO = "/api/sync/photo/"
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 0).start()
    println("stub server listening on ${server.url}")
}
