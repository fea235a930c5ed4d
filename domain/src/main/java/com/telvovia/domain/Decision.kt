package com.telvovia.domain

import java.time.Instant

/**
 * One logged money decision: what it would have cost (baseline), what it did cost (actual), and
 * the difference kept.
 */
@ConsistentCopyVisibility
data class Decision private constructor(
    val id: String,
    val occurredAt: Instant,
    val dayKey: DayKey,
    val weekKey: WeekKey,
    val monthKey: MonthKey,
    val kind: DecisionKind,
    val label: String?,
    val categoryKey: String?,
    val baselineCents: Money,
    val actualCents: Money,
    val diffCents: Money,
    val baselineSource: BaselineSource,
    val actualSource: ActualSource,
    val confidence: Confidence?,
    val note: String?,
    val options: List<DecisionOption>,
    val recurringRuleId: String?,
    /** Set when the decision was deleted; the entry stays so the deletion syncs. */
    val deletedAt: Instant?,
) {
    companion object {
        /** A decision as it was stored, every field as given. */
        fun restore(
            id: String,
            occurredAt: Instant,
            dayKey: DayKey,
            weekKey: WeekKey,
            monthKey: MonthKey,
            kind: DecisionKind,
            label: String?,
            categoryKey: String?,
            baselineCents: Money,
            actualCents: Money,
            diffCents: Money,
            baselineSource: BaselineSource,
            actualSource: ActualSource,
            confidence: Confidence?,
            note: String?,
            options: List<DecisionOption>,
            recurringRuleId: String?,
            deletedAt: Instant?,
        ): Decision = Decision(
            id, occurredAt, dayKey, weekKey, monthKey, kind, label, categoryKey, baselineCents, actualCents,
            diffCents, baselineSource, actualSource, confidence, note, options, recurringRuleId, deletedAt,
        )
    }
}

/** One of the amounts weighed in a decision. */
data class DecisionOption(val role: DecisionOptionRole, val label: String?, val amountCents: Money)

enum class DecisionKind(val rawValue: String) { ONE_OFF("oneOff"), RECURRING("recurring") }

enum class BaselineSource(val rawValue: String) { MANUAL("manual"), SUGGESTED("suggested") }

enum class ActualSource(val rawValue: String) { MANUAL("manual"), PLAN("plan") }

enum class Confidence(val rawValue: String) { LOW("low"), MEDIUM("medium"), HIGH("high") }

enum class DecisionOptionRole(val rawValue: String) { BASELINE("baseline"), CHOSEN("chosen") }
