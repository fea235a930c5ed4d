package com.telvovia.domain

import java.time.Instant

/** Everything that syncs between a person's devices. */
data class SyncedLedger(
    val decisions: List<LedgerEntry<Decision>> = emptyList(),
    val goals: List<LedgerEntry<Goal>> = emptyList(),
    val allocations: List<LedgerEntry<Allocation>> = emptyList(),
    val plans: List<LedgerEntry<Plan>> = emptyList(),
    val recurringRules: List<LedgerEntry<RecurringRule>> = emptyList(),
)

/** One record with who changed it last and when. */
data class LedgerEntry<T>(
    val id: String,
    val updatedAt: Instant,
    val updatedBy: String,
    val record: T,
)
