package com.telvovia.wire

/**
 * Anything holding the ledger vault key, so a device can be asked for it. The
 * payload is the raw vault-key bytes.
 */
interface LedgerKeyHolder {
    /**
     * Null means no key is held, so obtainKey goes on to a pending request or a new one.
     */
    fun loadKey(): ByteArray?

    /** The vault key, creating and persisting one if needed. */
    fun loadOrCreateKey(): ByteArray

    /** Adopt the real ledger vault key. */
    fun adopt(key: ByteArray)

    /** Drop the held key. */
    fun forgetKey()

    /** `(privateKey, publicKey)` of a request already sent, or null. */
    fun loadPendingRequest(): Pair<ByteArray, ByteArray>?

    /** Remember the keypair behind a new request, BEFORE it goes up. */
    fun savePendingRequest(privatePkcs8: ByteArray, publicKey: ByteArray)

    /**
     * With no pending keypair left, the next request creates and saves a fresh one.
     */
    fun clearPendingRequest()

    /** Why the wait stopped without a key (null while still waiting). */
    var stoppedWait: KeyWait?
}
