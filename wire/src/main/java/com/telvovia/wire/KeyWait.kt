package com.telvovia.wire

/**
 * Why waiting for the ledger key stopped.
 *
 * - [WAITING] waiting for a verifier to answer.
 * - [EXPIRED] they didn't answer before the request lapsed; ask again.
 * - [DENIED] someone looked and didn't let this device in.
 * - [RESTARTED] the key's been dropped; start over.
 */
enum class KeyWait { WAITING, EXPIRED, DENIED, RESTARTED }
