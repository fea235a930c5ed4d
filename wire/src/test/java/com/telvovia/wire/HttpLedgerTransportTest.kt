/*
 * Runs the ledger and photo calls of the HTTP transport against a local stub server. It covers the
 * etag rules for ledger writes, photos that can be written only once, and a status of 0 when the
 * server cannot be reached.
 */
package com.telvovia.wire

import com.telvovia.stub.StubServer
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class HttpLedgerTransportTest {
    /**
     * JUnit builds a new instance for each test, so each test starts with its own fresh server.
     */
    private val server = StubServer().start()
    private val transport = HttpLedgerTransport(server.url)

    @AfterTest
    fun stop() = server.stop()

    @Test
    fun `ledger puts follow the etag`() {
        // A null etag creates the ledger only while none exists, so the second such put below gets
        // 412.
        val created = transport.put("token-a", "v1".toByteArray(), null)
        assertEquals(200, created.status)
        assertEquals(412, transport.put("token-a", "again".toByteArray(), null).status)
        val got = transport.get("token-b")
        assertEquals("v1", String(got.bytes))
        assertEquals(created.etag!!, got.etag)
        assertEquals(200, transport.put("token-b", "v2".toByteArray(), got.etag).status)
        // The etag from the first put is stale after the v2 write, so this put is refused and v2
        // stays.
        assertEquals(412, transport.put("token-a", "v3".toByteArray(), created.etag).status)
        assertEquals("v2", String(transport.get("token-a").bytes))
    }

    @Test
    fun `photos are put once, headed and got`() {
        val ref = "goal/1 a"
        // The ref holds a slash and a space, and the same photo must be reached through head, put
        // and get.
        assertEquals(404, transport.head("token-a", ref))
        assertEquals(200, transport.put("token-a", ref, byteArrayOf(1, 2)))
        assertEquals(412, transport.put("token-a", ref, byteArrayOf(3)))
        assertEquals(200, transport.head("token-a", ref))
        assertContentEquals(byteArrayOf(1, 2), transport.get("token-a", ref).bytes)
    }

    @Test
    fun `an unreachable server gives status 0`() {
        server.stop()
        assertEquals(0, transport.get("token-a").status)
    }
}
