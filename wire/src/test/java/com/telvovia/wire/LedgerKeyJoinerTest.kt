/*
 * Tests the joiner that gets a device the shared ledger key, using an in-memory key store, the
 * real client and a local stub server. A new device files a request and reports Waiting until
 * another device allows it, then ends with the same key. With no ledger yet, it keeps its own key.
 * A blocked wait stays DENIED until the device asks again. A sign-in is answered with a key sealed
 * to the new device's public key. The top-level helpers act out the new device's sign-in steps
 * over raw HTTP.
 */
package com.telvovia.wire

import com.telvovia.domain.LedgerKeyExchange
import com.telvovia.stub.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The app's key store, in memory. */
class MemoryKeyHolder(var key: ByteArray? = null) : LedgerKeyHolder {
    /**
     * The private key in PKCS#8 form and the public key of a request still waiting, or null when
     * none is held.
     */
    var pending: Pair<ByteArray, ByteArray>? = null
    override var stoppedWait: KeyWait? = null
    override fun loadKey() = key
    /**
     * Makes a 32-byte random key on first use and keeps it, so later calls return the same bytes.
     */
    override fun loadOrCreateKey() = key ?: Random.nextBytes(32).also { key = it }
    override fun adopt(key: ByteArray) { this.key = key }
    override fun forgetKey() { key = null }
    override fun loadPendingRequest() = pending
    override fun savePendingRequest(privatePkcs8: ByteArray, publicKey: ByteArray) { pending = privatePkcs8 to publicKey }
    override fun clearPendingRequest() { pending = null }
}

private fun post(url: String, body: String): Pair<Int, String> {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.outputStream.use { it.write(body.toByteArray()) }
    // Only a 200 body is read from the input stream. Any other status reads the error stream, and
    // a null stream gives an empty body.
    val stream = if (connection.responseCode == 200) connection.inputStream else connection.errorStream
    return connection.responseCode to (stream?.use { String(it.readBytes()) } ?: "")
}

/** A new device starts signing in and hands in its public key, as the app does. */
fun startSignIn(baseUrl: String, publicKey: String): PendingSignIn.Started {
    // started gives null for an unreadable reply, and !! then fails the test at once.
    val started = PendingSignIn.started(post("$baseUrl/api/signin/start", """{"label":"Phone"}""").second)!!
    post("$baseUrl/api/signin/step", PendingSignIn.requestBody(started.id, "key", publicKey))
    return started
}

fun pollSignIn(baseUrl: String, id: String): PendingSignIn.Poll =
    post("$baseUrl/api/signin/step", PendingSignIn.requestBody(id, "poll")).let { (status, body) -> PendingSignIn.poll(status, body) }

class LedgerKeyJoinerTest {
    private val server = StubServer().start()
    private val client = LedgerKeyExchangeClient(server.url)
    /**
     * Read through a lambda on each call, so a test can flip it between obtainKey calls.
     */
    private var noLedger = false
    private val owner = MemoryKeyHolder(Random.nextBytes(32))
    private val ownerJoiner = LedgerKeyJoiner(owner, client, { noLedger }, "Desktop")

    @AfterTest
    fun stop() = server.stop()

    @Test
    fun `a new device waits, is allowed and gets the same key`() {
        val holder = MemoryKeyHolder()
        val joiner = LedgerKeyJoiner(holder, client, { noLedger }, "Laptop")
        assertEquals(LedgerKeyJoiner.Result.Waiting(KeyWait.WAITING), joiner.obtainKey("new"))
        val request = client.pendingKeyRequests("owner")!!.single()
        assertEquals(LedgerKeyExchangeClient.AllowResult.SENT, ownerJoiner.allow("owner", owner.key!!, request))
        assertContentEquals(owner.key, (joiner.obtainKey("new") as LedgerKeyJoiner.Result.Key).bytes)
        assertNull(holder.pending)
    }

    @Test
    fun `with no ledger yet the device's own key is the key`() {
        val holder = MemoryKeyHolder()
        val joiner = LedgerKeyJoiner(holder, client, { noLedger }, null)
        joiner.obtainKey("new")
        // The first call filed a request. Once the ledger is reported missing, the device's own
        // key becomes the key and the pending request is cleared.
        noLedger = true
        val key = (joiner.obtainKey("new") as LedgerKeyJoiner.Result.Key).bytes
        assertContentEquals(holder.key, key)
        assertNull(holder.pending)
    }

    @Test
    fun `a stopped wait stays DENIED until askToJoin, and a dead key is RESTARTED`() {
        val joiner = LedgerKeyJoiner(MemoryKeyHolder(), client, { noLedger }, null)
        joiner.obtainKey("new")
        ownerJoiner.block("owner", client.pendingKeyRequests("owner")!!.single())
        // Asked twice to show that DENIED persists across polls rather than turning back into
        // WAITING.
        repeat(2) { assertEquals(LedgerKeyJoiner.Result.Waiting(KeyWait.DENIED), joiner.obtainKey("new")) }
        joiner.askToJoin("new")
        assertEquals(LedgerKeyJoiner.Result.Waiting(KeyWait.WAITING), joiner.obtainKey("new"))
        // The owner's key is marked as no longer opening the ledger, so its next obtainKey reports
        // RESTARTED.
        ownerJoiner.keyNoLongerOpensLedger()
        assertEquals(LedgerKeyJoiner.Result.Waiting(KeyWait.RESTARTED), ownerJoiner.obtainKey("owner"))
    }

    @Test
    fun `a signing-in device unwraps the sealed key`() {
        val keyPair = LedgerKeyExchange.newKeyPair()
        val publicKey = Base64.getEncoder().encodeToString(LedgerKeyExchange.publicKeyBytes(keyPair.public))
        val started = startSignIn(server.url, publicKey)
        val request = client.signInRequests("owner")!!.single()
        val sealed = assertNotNull(ownerJoiner.sealKeyFor(request))
        client.answerSignIn("owner", request.signInRef!!, allow = true, wrappedKeyBase64 = sealed)
        val poll = pollSignIn(server.url, started.id) as PendingSignIn.Poll.SignedIn
        val wrapped = Json.parseToJsonElement(poll.body).jsonObject["wrappedKey"]!!.jsonPrimitive.content
        assertContentEquals(owner.key, LedgerKeyExchange.unwrap(Base64.getDecoder().decode(wrapped), keyPair.private))
    }
}
