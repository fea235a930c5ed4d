/*
 * Drives the key-exchange client against a local stub server through the approval flow. A device
 * asks, and another device lists, grants or denies the request while the asker polls for the
 * outcome. A mailed code restarts sync, sign-in requests are answered, and a stopped server maps
 * to each method's failure value.
 */
package com.telvovia.wire

import com.telvovia.stub.StubServer
import com.telvovia.wire.LedgerKeyExchangeClient.AllowResult
import com.telvovia.wire.LedgerKeyExchangeClient.Grant
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LedgerKeyExchangeClientTest {
    private val server = StubServer().start()
    private val client = LedgerKeyExchangeClient(server.url)

    @AfterTest
    fun stop() = server.stop()

    @Test
    fun `a request is listed to another device, granted and picked up`() {
        assertTrue(client.requestLedgerKey("new", "pk-new", "Laptop"))
        assertEquals(Grant.Waiting, client.ledgerKeyGrant("new"))
        // The asking token does not see its own request; only the other token does.
        assertEquals(emptyList(), client.pendingKeyRequests("new"))
        val request = client.pendingKeyRequests("old")!!.single()
        assertEquals(listOf("Laptop", "pk-new"), listOf(request.label, request.publicKey))
        assertEquals(AllowResult.SENT, client.grantLedgerKey("old", request.deviceId, "wrapped"))
        assertEquals(Grant.Key("wrapped"), client.ledgerKeyGrant("new"))
    }

    @Test
    fun `a denied request is Denied and a lapsed one Expired`() {
        client.requestLedgerKey("new", "pk-new")
        assertTrue(client.denyLedgerKey("old", client.pendingKeyRequests("old")!!.single().deviceId))
        assertEquals(Grant.Denied, client.ledgerKeyGrant("new"))
        // With waitMillis = 0 the stub lets each request lapse at once. The poll therefore reads
        // Expired, nothing is listed, and a grant gets the 410 that maps to EXPIRED.
        val lapsing = StubServer(waitMillis = 0).start()
        try {
            val lapsingClient = LedgerKeyExchangeClient(lapsing.url)
            lapsingClient.requestLedgerKey("new", "pk-new")
            assertEquals(Grant.Expired, lapsingClient.ledgerKeyGrant("new"))
            assertEquals(emptyList(), lapsingClient.pendingKeyRequests("old"))
            assertEquals(AllowResult.EXPIRED, lapsingClient.grantLedgerKey("old", "device-1", "wrapped"))
        } finally {
            lapsing.stop()
        }
    }

    @Test
    fun `restart confirms only the mailed code and drops the requests`() {
        client.requestLedgerKey("new", "pk-new")
        val mail = ByteArrayOutputStream()
        val out = System.out
        // The mailed code is read from captured standard output by matching six digits, and
        // System.out is restored in finally.
        System.setOut(PrintStream(mail, true))
        val sent = try { client.restartSyncSend("old")!! } finally { System.setOut(out) }
        assertEquals("saver@example.com", sent.sentTo)
        val wrong = client.restartSyncConfirm("old", "000000")!!
        assertFalse(wrong.ok)
        assertTrue(wrong.error!!.isNotEmpty())
        assertTrue(client.restartSyncConfirm("old", Regex("\\d{6}").find(mail.toString())!!.value)!!.ok)
        // A confirmed restart also drops the request made at the start of this test.
        assertEquals(emptyList(), client.pendingKeyRequests("old"))
    }

    @Test
    fun `a refused sign-in polls as blocked`() {
        val started = startSignIn(server.url, "pk-signin")
        val request = client.signInRequests("old")!!.single()
        assertTrue(request.isSignIn)
        assertEquals(listOf(started.id, "pk-signin"), listOf(request.signInRef, request.publicKey))
        assertEquals(AllowResult.SENT, client.answerSignIn("old", started.id, allow = false, wrappedKeyBase64 = "w"))
        assertEquals(PendingSignIn.Poll.Blocked, pollSignIn(server.url, started.id))
        // The refusal has already answered this request, so a later allow gets 410, read as
        // EXPIRED.
        assertEquals(AllowResult.EXPIRED, client.answerSignIn("old", started.id, allow = true, wrappedKeyBase64 = "w"))
    }

    @Test
    fun `an unreachable server gives Waiting, null and FAILED`() {
        // With the server stopped, send catches the IOException and returns null. Each method
        // turns that null into its own fallback: Waiting, null or FAILED.
        server.stop()
        assertEquals(Grant.Waiting, client.ledgerKeyGrant("new"))
        assertNull(client.pendingKeyRequests("old"))
        assertEquals(AllowResult.FAILED, client.grantLedgerKey("old", "device-1", "wrapped"))
    }
}
