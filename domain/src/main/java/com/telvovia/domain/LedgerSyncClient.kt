package com.telvovia.domain

/**
 * The contracts ledger sync runs through: the HTTP transports for the ledger and its photos, and
 * the codec for the ledger's bytes. The wire layer implements them; the sync itself is not part
 * of this layer.
 */
object LedgerSyncClient {
    /** One whole-ledger upload and download, with an ETag for optimistic concurrency. */
    interface Transport {
        fun get(deviceToken: String): Response

        /** A null [ifMatch] asks the server to create the ledger only if none exists. */
        fun put(deviceToken: String, body: ByteArray, ifMatch: String?): Response
    }

    /** Goal photos, stored once each under their ref. */
    interface PhotoTransport {
        fun head(deviceToken: String, ref: String): Int

        fun get(deviceToken: String, ref: String): Response

        fun put(deviceToken: String, ref: String, body: ByteArray): Int
    }

    /** Status 0 means the server could not be reached. */
    class Response(val status: Int, val bytes: ByteArray, val etag: String?)

    interface LedgerJson {
        fun encode(ledger: SyncedLedger): ByteArray

        /** Null when the bytes are not a ledger. */
        fun decode(bytes: ByteArray): SyncedLedger?
    }
}
