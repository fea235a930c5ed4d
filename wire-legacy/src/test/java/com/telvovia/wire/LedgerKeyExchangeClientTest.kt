/*
 * Walks one key request through a local stub server. One token asks with its public key, a second
 * token lists the request and grants a wrapped key, and the first token then picks that key up.
 */
package com.telvovia.wire

import com.telvovia.stub.StubServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LedgerKeyExchangeClientTest {
    @Test
    fun `a request is listed, granted and picked up`() {
        val server = StubServer().start()
        try {
            val client = LedgerKeyExchangeClient(server.url)
            assertTrue(client.requestLedgerKey("new", "pk/new+1"))
            assertNull(client.ledgerKeyGrant("new"))
            val (deviceId, publicKey) = client.pendingKeyRequests("old").single()
            assertEquals("pk/new+1", publicKey)
            assertTrue(client.grantLedgerKey("old", deviceId, "wrapped"))
            assertEquals("wrapped", client.ledgerKeyGrant("new"))
        } finally {
            server.stop()
        }
    }
}
