/*
 * Checks the parsing helpers for a pending sign-in. They read the start reply, map a poll status
 * and body to a Poll result, and build a step request body.
 */
package com.telvovia.wire

import com.telvovia.wire.PendingSignIn.Poll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PendingSignInTest {
    @Test
    fun `started reads the id and expiry`() {
        assertEquals(PendingSignIn.Started("s1", 99), PendingSignIn.started("""{"pendingSignIn":{"id":"s1","expiresAt":99}}"""))
        // A missing expiresAt defaults to 0, but a missing id gives null.
        assertEquals(PendingSignIn.Started("s1", 0), PendingSignIn.started("""{"pendingSignIn":{"id":"s1"}}"""))
        assertNull(PendingSignIn.started("""{"pendingSignIn":{"expiresAt":99}}"""))
        assertNull(PendingSignIn.started("not json"))
    }

    @Test
    fun `poll maps each status`() {
        val signedIn = """{"status":"signedIn","wrappedKey":"k"}"""
        // SignedIn carries the whole body so the caller can read the wrapped key from it.
        assertEquals(Poll.SignedIn(signedIn), PendingSignIn.poll(200, signedIn))
        assertEquals(Poll.Waiting(5, 7), PendingSignIn.poll(200, """{"status":"waiting","expiresAt":5,"waitEndsAt":7}"""))
        assertEquals(Poll.Waiting(0, null), PendingSignIn.poll(200, """{"status":"waiting"}"""))
        assertEquals(Poll.Expired, PendingSignIn.poll(200, """{"status":"expired"}"""))
        assertEquals(Poll.Blocked, PendingSignIn.poll(200, """{"status":"blocked"}"""))
        assertEquals(Poll.Gone, PendingSignIn.poll(200, """{"status":"gone"}"""))
        // A 410 is Gone whatever the body, while the 500 below is Unknown even with a valid body.
        assertEquals(Poll.Gone, PendingSignIn.poll(410, ""))
        assertEquals(Poll.Unknown, PendingSignIn.poll(500, """{"status":"waiting"}"""))
        // Status words are matched exactly, so "Waiting" is Unknown.
        assertEquals(Poll.Unknown, PendingSignIn.poll(200, """{"status":"Waiting"}"""))
        assertEquals(Poll.Unknown, PendingSignIn.poll(200, "{"))
    }

    @Test
    fun `requestBody carries the key only when given`() {
        assertEquals("""{"id":"s1","step":"key","publicKey":"pk"}""", PendingSignIn.requestBody("s1", "key", "pk"))
        // Keys appear as id, step, then publicKey, and publicKey is left out when none is given.
        assertEquals("""{"id":"s1","step":"poll"}""", PendingSignIn.requestBody("s1", "poll"))
    }
}
