package com.telvovia.wire

import com.telvovia.domain.LedgerKeyExchange
import java.util.Base64

/**
 * A device's side of joining a ledger. The device either holds the ledger key
 * already, or requests it with a one-time keypair and waits until a device that
 * holds the key grants it. A key holder uses the same class to allow, seal the
 * key for, or block other devices' requests.
 */
class LedgerKeyJoiner(
    private val holder: LedgerKeyHolder,
    private val exchange: LedgerKeyExchangeClient,
    private val noLedgerYet: (pairingToken: String) -> Boolean,
    private val label: String?,
) {
    /** What [obtainKey] found: a usable key, or why there isn't one. */
    sealed interface Result {
        /** The vault key, possibly newly created because no ledger exists yet. */
        data class Key(val bytes: ByteArray) : Result

        data class Waiting(val wait: KeyWait) : Result
    }

    /**
     * Resolve a key for this device. Returns at once if one is held locally;
     * otherwise it advances the exchange by one step and says what it found.
     */
    fun obtainKey(token: String): Result {
        // A held key takes precedence over any stopped wait or pending request, so neither is
        // consulted.
        holder.loadKey()?.let {
            return Result.Key(it)
        }
        // A stopped wait is reported as it is, without asking again.
        holder.stoppedWait?.let {
            return Result.Waiting(it)
        }
        val pending = holder.loadPendingRequest()
        if (pending != null) {
            when (val grant = exchange.ledgerKeyGrant(token)) {
                LedgerKeyExchangeClient.Grant.Denied -> return stop(KeyWait.DENIED)
                LedgerKeyExchangeClient.Grant.Expired -> return stop(KeyWait.EXPIRED)
                // Still waiting falls through: the request is sent again below with the same
                // public key, unless no ledger exists yet.
                LedgerKeyExchangeClient.Grant.Waiting -> Unit
                is LedgerKeyExchangeClient.Grant.Key -> {
                    // A grant that cannot be opened falls through and is asked
                    // for again with the same keypair.
                    val key =
                        runCatching {
                            LedgerKeyExchange.unwrap(
                                Base64.getDecoder().decode(grant.wrapped),
                                LedgerKeyExchange.privateKeyFrom(pending.first),
                            )
                        }.getOrNull()
                    if (key != null) {
                        holder.adopt(key)
                        // Cleared only after adopting, so if adopt throws, the keypair stays and
                        // the grant can be opened on a later call.
                        holder.clearPendingRequest()
                        return Result.Key(key)
                    }
                }
            }
        }
        // No ledger exists yet for this token, so this device's own key becomes it.
        if (noLedgerYet(token)) {
            // Nothing could grant to the pending keypair now, so it is dropped.
            holder.clearPendingRequest()
            return Result.Key(holder.loadOrCreateKey())
        }
        // Reuses the pending keypair loaded above; a new one is made and saved only when none was
        // pending.
        val publicKey = Base64.getEncoder().encodeToString(pendingPublicKey(pending))
        exchange.requestLedgerKey(token, publicKey, label)
        return Result.Waiting(KeyWait.WAITING)
    }

    /**
     * Ask to join the ledger again — what "Ask again" offers after a request
     * lapsed or was denied. Reuses the pending request's keypair if there is one.
     */
    fun askToJoin(token: String) {
        // Cleared first so obtainKey stops short-circuiting on the old reason.
        holder.stoppedWait = null
        val publicKey = Base64.getEncoder().encodeToString(pendingPublicKey(holder.loadPendingRequest()))
        exchange.requestLedgerKey(token, publicKey, label, true)
    }

    /**
     * The key stopped opening the ledger: drop it and any pending request, and
     * report the wait as restarted.
     */
    fun keyNoLongerOpensLedger() {
        holder.forgetKey()
        holder.clearPendingRequest()
        // Unlike restarted, this leaves a stopped wait, so obtainKey reports RESTARTED rather than
        // requesting the key again.
        holder.stoppedWait = KeyWait.RESTARTED
    }

    /** "Start over": drop the key and any pending request and clear the stopped wait. */
    fun restarted() {
        holder.forgetKey()
        holder.clearPendingRequest()
        holder.stoppedWait = null
    }

    /**
     * "Allow": wrap the ledger key to the waiter's one-time public key and grant
     * it on the server. Called by a device that HOLDS the key.
     */
    fun allow(
        token: String,
        key: ByteArray,
        request: KeyRequest,
    ): LedgerKeyExchangeClient.AllowResult {
        // An undecodable public key or failed wrap returns FAILED without contacting the server.
        val wrapped =
            runCatching {
                LedgerKeyExchange.wrap(
                    key,
                    LedgerKeyExchange.publicKeyFrom(Base64.getDecoder().decode(request.publicKey)),
                )
            }.getOrNull() ?: return LedgerKeyExchangeClient.AllowResult.FAILED
        return exchange.grantLedgerKey(token, request.deviceId, Base64.getEncoder().encodeToString(wrapped))
    }

    /** The held ledger key wrapped for a waiter, or null if no key is held or wrapping fails. */
    fun sealKeyFor(request: KeyRequest): String? {
        val ledgerKey = holder.loadKey() ?: return null
        return runCatching {
            Base64.getEncoder().encodeToString(
                LedgerKeyExchange.wrap(
                    ledgerKey,
                    LedgerKeyExchange.publicKeyFrom(Base64.getDecoder().decode(request.publicKey)),
                ),
            )
        }.getOrNull()
    }

    /** Block an asker by denying their request. */
    fun block(
        token: String,
        request: KeyRequest,
    ): Boolean = exchange.denyLedgerKey(token, request.deviceId)

    private fun stop(why: KeyWait): Result.Waiting {
        // Persisted, so later obtainKey calls report this without asking the exchange until
        // askToJoin or restarted clears it.
        holder.stoppedWait = why
        return Result.Waiting(why)
    }

    private fun pendingPublicKey(pending: Pair<ByteArray, ByteArray>?): ByteArray = ensurePendingPublicKey(holder, pending)
}
