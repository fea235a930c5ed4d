package com.telvovia.domain

import java.time.LocalDate
import java.time.YearMonth

/** A calendar day, written as "2026-12-16". */
@ConsistentCopyVisibility
data class DayKey private constructor(private val date: LocalDate) {
    override fun toString(): String = date.toString()

    companion object {
        /** Null when [text] is no valid day. */
        operator fun invoke(text: String): DayKey? = runCatching { DayKey(LocalDate.parse(text)) }.getOrNull()
    }
}

/** A calendar month, written as "2026-12". */
@ConsistentCopyVisibility
data class MonthKey private constructor(private val month: YearMonth) {
    override fun toString(): String = month.toString()

    companion object {
        /** Null when [text] is no valid month. */
        operator fun invoke(text: String): MonthKey? = runCatching { MonthKey(YearMonth.parse(text)) }.getOrNull()
    }
}

/** An ISO week of an ISO year, and the weekday the person's weeks start on. */
data class WeekKey(val year: Int, val week: Int, val firstWeekday: Int)
