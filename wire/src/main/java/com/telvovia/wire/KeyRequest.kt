package com.telvovia.wire

/**
 * A device waiting for the vault key. Shown to a device that HOLDS the key, so it
 * can check who is asking before releasing the key to them.
 */
data class KeyRequest(
    val deviceId: String,
    val label: String?,
    val publicKey: String,
    val createdAtMillis: Long,
    val signInRef: String? = null,
    /** When the request lapses, if it does. */
    val waitEndsAtMillis: Long? = null,
) {
    /** Whether this asks to sign in rather than join. */
    val isSignIn: Boolean get() = signInRef != null

    /**
     * Identifies this exact request, so a stale answer can be told from a fresh
     * one. Two requests from the same device differ only by their keys, so the
     * key is part of it; the reference keeps a sign-in and an ordinary join
     * distinct.
     */
    val identity: String get() = "${signInRef ?: "key"}:$deviceId:$publicKey"
}
