package com.telvovia.wire

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The wire contract for the pending sign-in flow on the new device.
 * Everything here is pure parsing/serialising; no network work happens in this object.
 */
object PendingSignIn {

    /** The identity the server handed back when a sign-in started. */
    data class Started(
        /** Id that every later step echoes back. */
        val id: String,
        /** Epoch-millis at which this attempt expires (0 when the server sent none). */
        val expiresAtMillis: Long,
    )

    /** Outcome of one poll. */
    sealed interface Poll {
        /** Still waiting. [waitEndsAtMillis] is set when the server reports a wait end. */
        data class Waiting(val expiresAtMillis: Long, val waitEndsAtMillis: Long?) : Poll

        /** The attempt expired. */
        data object Expired : Poll

        /** The sign-in was blocked. */
        data object Blocked : Poll

        /** The attempt is gone (HTTP 410 or a `gone` status). */
        data object Gone : Poll

        /** Signed in: [body] is the full response body. */
        data class SignedIn(val body: String) : Poll

        /** Any non-200 status, unparseable body or unrecognised status. */
        data object Unknown : Poll
    }

    /** Parses the `pendingSignIn` block out of a response body; null when it or its id is missing. */
    fun started(responseBody: String): Started? {
        val pending = parse(responseBody)?.get("pendingSignIn") as? JsonObject ?: return null
        val id = pending.string("id") ?: return null
        // A missing expiry is stored as 0 rather than rejecting the attempt.
        val expiresAt = pending.long("expiresAt") ?: 0L
        return Started(id = id, expiresAtMillis = expiresAt)
    }

    /**
     * Interprets the raw status code and body of one poll by reading the
     * server's `status` string.
     */
    fun poll(status: Int, body: String): Poll {
        // 410 is checked before the 200 gate so that it maps to Gone rather than Unknown.
        if (status == 410) return Poll.Gone
        if (status != 200) return Poll.Unknown
        val json = parse(body) ?: return Poll.Unknown
        // Matching is exact and case-sensitive; a missing status falls through to Unknown.
        return when (json.string("status")) {
            "signedIn" -> Poll.SignedIn(body)
            "waiting" -> Poll.Waiting(
                expiresAtMillis = json.long("expiresAt") ?: 0L,
                waitEndsAtMillis = json.long("waitEndsAt"),
            )
            "expired" -> Poll.Expired
            "blocked" -> Poll.Blocked
            "gone" -> Poll.Gone
            else -> Poll.Unknown
        }
    }

    /** The request body for one step of an existing attempt. */
    fun requestBody(id: String, step: String, publicKeyBase64: String? = null): String =
        JsonObject(
            buildMap {
                put("id", JsonPrimitive(id))
                put("step", JsonPrimitive(step))
                // When no key is given, the field is left out entirely rather than sent as null.
                if (publicKeyBase64 != null) put("publicKey", JsonPrimitive(publicKeyBase64))
            }
        ).toString()

    /**
     * Malformed text, or a top-level array or primitive, yields null instead of throwing.
     */
    private fun parse(text: String): JsonObject? =
        runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()

    /**
     * Only JSON strings count, so a numeric or boolean value reads as missing.
     */
    private fun JsonObject.string(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * Values that are not whole numbers within Long range read as missing.
     */
    private fun JsonObject.long(name: String): Long? = (this[name] as? JsonPrimitive)?.longOrNull
}
