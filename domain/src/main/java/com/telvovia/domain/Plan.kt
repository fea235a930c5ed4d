package com.telvovia.domain

/** A spend planned ahead, checked in on at [checkInAtMillis] (Unix millis, as are the other times). */
data class Plan(
    val id: String,
    val label: String,
    val plannedCents: Money,
    val checkInAtMillis: Long,
    val expiresAtMillis: Long,
    val answeredAtMillis: Long?,
    val decisionId: String?,
    val kind: PlanKind,
)

enum class PlanKind(val wireName: String) {
    SPEND("spend"),
    SKIP("skip"),
    ;

    companion object {
        /** A missing kind is SPEND, which the wire leaves out. */
        fun fromWire(wireName: String?): PlanKind = entries.firstOrNull { it.wireName == wireName } ?: SPEND
    }
}
