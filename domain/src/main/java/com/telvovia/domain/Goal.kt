package com.telvovia.domain

import java.time.Instant

/** Something being saved for. */
@ConsistentCopyVisibility
data class Goal private constructor(
    val id: String,
    val name: String,
    val targetCents: Money,
    val allocatedCents: Money,
    val photoRef: String?,
    val targetDate: Instant?,
    val status: GoalStatus,
    val photoTextColor: GoalPhotoTextColor,
    val weeklyPlan: WeeklyPlan?,
) {
    companion object {
        fun create(
            id: String,
            name: String,
            targetCents: Money,
            allocatedCents: Money,
            photoRef: String?,
            targetDate: Instant?,
            status: GoalStatus,
            photoTextColor: GoalPhotoTextColor,
            weeklyPlan: WeeklyPlan?,
        ): Goal = Goal(id, name, targetCents, allocatedCents, photoRef, targetDate, status, photoTextColor, weeklyPlan)
    }
}

/** Saving a step more (or less) each week, started at [startedAt]. */
data class WeeklyPlan(val stepCents: Money, val order: Order, val startedAt: Instant) {
    enum class Order(val rawValue: String) {
        INCREASING("increasing"),
        DECREASING("decreasing"),
        ;

        companion object {
            /** Null for an unknown value. */
            fun fromRawValue(rawValue: String): Order? = entries.firstOrNull { it.rawValue == rawValue }
        }
    }
}

enum class GoalStatus(val rawValue: String) { ACTIVE("active"), REACHED("reached"), ARCHIVED("archived") }

/** The colour of the text laid over the goal's photo. */
enum class GoalPhotoTextColor(val rawValue: String) { LIGHT("light"), DARK("dark") }
