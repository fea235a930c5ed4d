/*
 * Holds a recurring cost change as an immutable record that can only be built through create. The
 * saving per period is not stored but worked out from the two amounts each time it is read. The
 * period unit and the status are enums that each carry a raw string.
 */
package com.telvovia.domain

/** A recurring cost that changed from [previousCents] to [newCents], saving the difference each period. */
@ConsistentCopyVisibility
data class RecurringRule private constructor(
    val id: String,
    val label: String?,
    val categoryKey: String?,
    val previousCents: Money,
    val newCents: Money,
    val periodUnit: RecurringPeriodUnit,
    val startsOn: DayKey,
    val maxPeriods: Int,
    val status: RecurringRuleStatus,
    val lastMaterialisedKey: DayKey?,
) {
    /** What each period keeps. */
    val diffCents: Money get() = Money(previousCents.value - newCents.value)

    companion object {
        // Passes every field through as given. diffCents is previous minus new, so 4000 and 2500
        // keep 1500 each period, and a new cost above the previous one gives a negative amount.
        fun create(
            id: String,
            label: String?,
            categoryKey: String?,
            previousCents: Money,
            newCents: Money,
            periodUnit: RecurringPeriodUnit,
            startsOn: DayKey,
            maxPeriods: Int,
            status: RecurringRuleStatus,
            lastMaterialisedKey: DayKey?,
        ): RecurringRule = RecurringRule(
            id, label, categoryKey, previousCents, newCents, periodUnit, startsOn, maxPeriods, status, lastMaterialisedKey,
        )
    }
}

enum class RecurringPeriodUnit(val rawValue: String) { WEEK("week"), MONTH("month"), YEAR("year") }

enum class RecurringRuleStatus(val rawValue: String) { ACTIVE("active"), PAUSED("paused"), ENDED("ended") }
