package com.telvovia.wire

import com.telvovia.domain.LedgerKeyExchange

/**
 * The public half of the one-time keypair of an outstanding key request. If no
 * request is pending, a new keypair is created and saved in [holder] first.
 */
fun ensurePendingPublicKey(
    holder: LedgerKeyHolder,
    pending: Pair<ByteArray, ByteArray>? = holder.loadPendingRequest(),
): ByteArray {
    if (pending != null) {
        return pending.second
    }
    val keypair = LedgerKeyExchange.newKeyPair()
    val publicKey = LedgerKeyExchange.publicKeyBytes(keypair.public)
    // Saved before the public key is returned, so a grant wrapped to it can later be opened with
    // the stored private half.
    holder.savePendingRequest(LedgerKeyExchange.privateKeyBytes(keypair.private), publicKey)
    return publicKey
}
