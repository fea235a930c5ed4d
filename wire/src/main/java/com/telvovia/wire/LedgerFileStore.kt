package com.telvovia.wire

import com.telvovia.domain.SyncedLedger
import java.io.File

/**
 * Keeps the whole ledger in one JSON file, written via LedgerWireJson on every
 * save. A missing, unreadable or undecodable file loads as an empty ledger;
 * write and delete failures are ignored.
 */
class LedgerFileStore(directory: File) {
    private val file = File(directory, "ledger.json")

    fun load(): SyncedLedger = try {
        if (file.exists()) {
            // An undecodable file loads as empty, the same as a missing one.
            LedgerWireJson.decode(file.readBytes()) ?: SyncedLedger()
        } else {
            SyncedLedger()
        }
    } catch (e: Exception) {
        SyncedLedger()
    }

    fun save(ledger: SyncedLedger) {
        // Failures are swallowed, so callers cannot tell whether the ledger reached disk.
        try {
            file.writeBytes(LedgerWireJson.encode(ledger))
        } catch (e: Exception) {
        }
    }

    /** Deletes the on-disk ledger. */
    fun clear() {
        try {
            file.delete()
        } catch (e: Exception) {
        }
    }
}
