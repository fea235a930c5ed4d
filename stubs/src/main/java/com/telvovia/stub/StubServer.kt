/*
 * STAND-IN, not the real server: a small in-memory replacement for the sync and report server
 * that the wire layer talks to, for its tests and its example. It keeps one account, where each
 * bearer token is one device, and does the real work on that state: the ledger with its ETag, goal
 * photos, problem reports, ledger-key requests between devices, the restart code (mailed by printing
 * it) and sign-in attempts of new devices. Account calls without a bearer token get 401; reports
 * and a new device's sign-in steps need none, as their callers have none. Nothing is kept on disk.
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
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class StubServer(
    port: Int = 0,
    /** How long a key request or a sign-in attempt waits for an answer before it lapses. */
    private val waitMillis: Long = 10 * 60_000,
    /** The account's address, where the restart code is mailed. */
    private val accountEmail: String = "saver@example.com",
) {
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
    private val keyRequests = HashMap<String, KeyRequest>()
    private var restartCode: String? = null
    private val signIns = HashMap<String, SignIn>()

    /** One device's request for the ledger key; answered once granted or denied. */
    private class KeyRequest(val publicKey: String, var label: String?, val createdAt: Long) {
        var wrappedKey: String? = null
        var denied = false
    }

    /** A new device's sign-in attempt; it carries a key once the device sends one. */
    private class SignIn(val label: String?, val createdAt: Long, val expiresAt: Long) {
        var publicKey: String? = null
        var wrappedKey: String? = null
        var blocked = false
    }

    init {
        server.createContext("/") { exchange -> exchange.use { handle(Call(it)) } }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(call: Call) {
        when ("${call.method} ${call.path}") {
            "POST /api/report" -> return report(call)
            "POST /api/signin/start" -> return signInStart(call)
            "POST /api/signin/step" -> return signInStep(call)
        }
        val token = call.bearer ?: return call.reply(401)
        // A device id of its own, so no reply reveals another device's token.
        val device = devices.getOrPut(token) { "device-${devices.size + 1}" }
        when {
            call.path == "/api/sync" -> sync(call)
            call.path.startsWith(PHOTO) -> photo(call, URLDecoder.decode(call.path.removePrefix(PHOTO), Charsets.UTF_8))
            call.path.startsWith(ACCOUNT) -> account(call, device, "${call.method} ${call.path.removePrefix(ACCOUNT)}")
            else -> call.reply(404)
        }
    }

    private fun account(call: Call, device: String, route: String) {
        when (route) {
            "POST key/request" -> {
                val publicKey = call.text("publicKey") ?: return call.reply(400)
                val request = keyRequests[device]
                // The same key refreshes the request; a new key or renew starts it again.
                if (request == null || request.publicKey != publicKey || call.flag("renew")) {
                    keyRequests[device] = KeyRequest(publicKey, call.text("label"), now())
                } else {
                    request.label = call.text("label") ?: request.label
                }
                call.reply(200, EMPTY)
            }
            "GET key/grant" -> call.reply(200, buildJsonObject {
                val request = keyRequests[device]
                when {
                    request == null -> Unit
                    request.wrappedKey != null -> put("wrappedKey", request.wrappedKey)
                    request.denied -> put("denied", true)
                    lapsed(request) -> put("expired", true)
                }
            })
            "GET key/requests" -> call.reply(200, buildJsonObject {
                putJsonArray("requests") {
                    for ((id, request) in keyRequests) if (id != device && waiting(request)) addJsonObject {
                        put("deviceId", id)
                        request.label?.let { put("label", it) }
                        put("publicKey", request.publicKey)
                        put("createdAt", request.createdAt)
                    }
                }
            })
            "POST key/grant" -> {
                val request = call.text("deviceId")?.let { keyRequests[it] } ?: return call.reply(404)
                if (lapsed(request)) return call.reply(410)
                request.wrappedKey = call.text("wrappedKey") ?: return call.reply(400)
                call.reply(200, EMPTY)
            }
            "POST key/deny" -> {
                val request = call.text("deviceId")?.let { keyRequests[it] } ?: return call.reply(404)
                request.denied = true
                call.reply(200, EMPTY)
            }
            "POST key/restart" -> restart(call)
            "GET signin-requests" -> call.reply(200, buildJsonObject {
                putJsonArray("requests") {
                    for ((ref, signIn) in signIns) if (signIn.publicKey != null && waiting(signIn)) addJsonObject {
                        put("ref", ref)
                        signIn.label?.let { put("label", it) }
                        put("publicKey", signIn.publicKey)
                        put("createdAt", signIn.createdAt)
                        put("waitEndsAt", signIn.expiresAt)
                    }
                }
            })
            "POST signin-requests/answer" -> {
                val signIn = call.text("ref")?.let { signIns[it] }?.takeIf { waiting(it) } ?: return call.reply(410)
                if (call.flag("allow")) {
                    signIn.wrappedKey = call.text("wrappedKey") ?: return call.reply(400)
                } else {
                    signIn.blocked = true
                }
                call.reply(200, EMPTY)
            }
            else -> call.reply(404)
        }
    }

    /** Starting over: a mailed one-time code, which once confirmed drops the ledger, photos and key requests. */
    private fun restart(call: Call) = when (call.text("step")) {
        "send" -> {
            val code = (100_000..999_999).random().toString()
            restartCode = code
            println("mail to $accountEmail: your restart code is $code")
            call.reply(200, buildJsonObject { put("sentTo", accountEmail) })
        }
        "confirm" -> if (restartCode != null && call.text("code") == restartCode) {
            ledger = null
            etag = null
            photos.clear()
            keyRequests.clear()
            restartCode = null
            call.reply(200, EMPTY)
        } else {
            call.reply(400, buildJsonObject { put("error", "That code is not the one we sent.") })
        }
        else -> call.reply(400, buildJsonObject { put("error", "Unknown step.") })
    }

    private fun signInStart(call: Call) {
        val id = UUID.randomUUID().toString()
        val signIn = SignIn(call.text("label"), now(), now() + waitMillis)
        signIns[id] = signIn
        call.reply(200, buildJsonObject {
            putJsonObject("pendingSignIn") {
                put("id", id)
                put("expiresAt", signIn.expiresAt)
            }
        })
    }

    /** Step "key" hands in the device's public key; every step answers as a poll. */
    private fun signInStep(call: Call) {
        val signIn = call.text("id")?.let { signIns[it] } ?: return call.reply(410)
        when (call.text("step")) {
            "key" -> signIn.publicKey = call.text("publicKey") ?: return call.reply(400)
            "poll" -> Unit
            else -> return call.reply(400)
        }
        call.reply(200, buildJsonObject {
            when {
                signIn.wrappedKey != null -> {
                    put("status", "signedIn")
                    put("wrappedKey", signIn.wrappedKey)
                }
                signIn.blocked -> put("status", "blocked")
                now() >= signIn.expiresAt -> put("status", "expired")
                else -> {
                    put("status", "waiting")
                    put("expiresAt", signIn.expiresAt)
                    if (signIn.publicKey != null) put("waitEndsAt", signIn.expiresAt)
                }
            }
        })
    }

    private fun now() = System.currentTimeMillis()

    private fun waiting(request: KeyRequest) = request.wrappedKey == null && !request.denied && now() < request.createdAt + waitMillis

    private fun lapsed(request: KeyRequest) = request.wrappedKey == null && !request.denied && now() >= request.createdAt + waitMillis

    private fun waiting(signIn: SignIn) = signIn.wrappedKey == null && !signIn.blocked && now() < signIn.expiresAt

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
        if (report == null || kind !in setOf("crash", "report", "feature")) return call.reply(400)
        reports += report
        println("report received: $report")
        call.reply(200)
    }

    /** One request: what was asked, and the one reply it gets. */
    private class Call(private val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.rawPath
        val body: ByteArray = exchange.requestBody.readBytes()
        val json: JsonObject? by lazy { runCatching { Json.parseToJsonElement(String(body, Charsets.UTF_8)) as? JsonObject }.getOrNull() }
        val bearer: String? = header("authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.ifBlank { null }

        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

        fun text(name: String): String? = (json?.get(name) as? JsonPrimitive)?.contentOrNull

        fun flag(name: String): Boolean = (json?.get(name) as? JsonPrimitive)?.booleanOrNull == true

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
        const val ACCOUNT = "/api/account/"
        val EMPTY = JsonObject(emptyMap())
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 0).start()
    println("stub server listening on ${server.url}")
}
