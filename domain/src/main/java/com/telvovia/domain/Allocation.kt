package com.telvovia.domain

/** Money put towards a goal, from a decision or on its own. */
@ConsistentCopyVisibility
data class Allocation private constructor(
    val id: String,
    val decisionId: String?,
    val goalId: String,
    val amountCents: Money,
    val mode: AllocationMode,
    val externalTransferId: String?,
) {
    companion object {
        fun create(
            id: String,
            decisionId: String?,
            goalId: String,
            amountCents: Money,
            mode: AllocationMode,
            externalTransferId: String?,
        ): Allocation = Allocation(id, decisionId, goalId, amountCents, mode, externalTransferId)
    }
}

/** Only counted towards the goal, or moved to another account by a transfer. */
enum class AllocationMode(val rawValue: String) { VIRTUAL("virtual"), TRANSFER("transfer") }
