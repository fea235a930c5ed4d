/*
 * Checks that the wire JSON codec round-trips a ledger with one record of each kind, both fully
 * filled and sparse. It checks how timestamps and cents are written, that unset values are left
 * out, and that any one bad value rejects the whole input.
 */
package com.telvovia.wire

import com.telvovia.domain.*
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LedgerWireJsonTest {
    private val at = Instant.parse("2001-01-01T00:00:01.500Z")
    private val day = DayKey("2026-12-16")!!

    /** One record of each kind, with every optional field set when [full], else unset. */
    private fun ledger(full: Boolean): SyncedLedger {
        fun <T> opt(value: T): T? = value.takeIf { full }
        fun <T> entry(record: T) = listOf(LedgerEntry("e1", at, "device-a", record))
        return SyncedLedger(
            decisions = entry(Decision.restore(
                id = "d1", occurredAt = at, dayKey = day, weekKey = WeekKey(2026, 51, 2), monthKey = MonthKey("2026-12")!!,
                kind = DecisionKind.ONE_OFF, label = opt("latte"), categoryKey = opt("coffee"),
                baselineCents = Money(5_000_000_000), actualCents = Money(0), diffCents = Money(5_000_000_000),
                baselineSource = BaselineSource.MANUAL, actualSource = ActualSource.PLAN, confidence = opt(Confidence.HIGH),
                note = opt("skipped"), options = if (full) listOf(DecisionOption(DecisionOptionRole.BASELINE, null, Money(450))) else emptyList(),
                recurringRuleId = opt("r1"), deletedAt = opt(at),
            )),
            goals = entry(Goal.create(
                id = "g1", name = "Bike", targetCents = Money(90_000), allocatedCents = Money(450), photoRef = opt("photo/1"),
                targetDate = opt(at), status = GoalStatus.ACTIVE,
                photoTextColor = if (full) GoalPhotoTextColor.DARK else GoalPhotoTextColor.LIGHT,
                weeklyPlan = opt(WeeklyPlan(Money(100), WeeklyPlan.Order.DECREASING, at)),
            )),
            allocations = entry(Allocation.create("a1", opt("d1"), "g1", Money(450), AllocationMode.TRANSFER, opt("t9"))),
            plans = entry(Plan("p1", "Concert", Money(6000), 1_800_000_000_123, 1_800_086_400_000, opt(1_800_000_500_000),
                opt("d1"), if (full) PlanKind.SKIP else PlanKind.SPEND)),
            recurringRules = entry(RecurringRule.create("r1", opt("Gym"), opt("fitness"), Money(4000), Money(2500),
                RecurringPeriodUnit.MONTH, day, 12, RecurringRuleStatus.ACTIVE, opt(day))),
        )
    }

    @Test
    fun `a ledger survives encode then decode`() {
        for (full in listOf(true, false)) {
            val ledger = ledger(full)
            assertEquals(ledger, LedgerWireJson.decode(LedgerWireJson.encode(ledger)))
        }
        val sparse = String(LedgerWireJson.encode(ledger(false)))
        // at is 1.5 seconds after 2001-01-01T00:00:00Z, so timestamps are expected as seconds
        // after that moment.
        assertTrue("\"updatedAt\":1.5," in sparse && "\"occurredAt\":1.5," in sparse, sparse)
        // 5_000_000_000 is above the Int range, so the cents must be written in full as a long.
        assertTrue("\"cents\":5000000000" in sparse)
        // The LIGHT photo colour and SPEND plan kind used in the sparse ledger are expected to be
        // left out of the output.
        assertFalse("photoTextColor" in sparse || "spend" in sparse, sparse)
        // The rule's 4000 and 2500 cents give a derived diff of 1500.
        assertEquals(Money(1500), ledger(true).recurringRules[0].record.diffCents)
    }

    @Test
    fun `a bad value fails the whole decode`() {
        val text = String(LedgerWireJson.encode(ledger(true)))
        // Each swap breaks one thing: an unknown enum value, a renamed required key, or an
        // impossible date.
        for ((from, to) in listOf("\"oneOff\"" to "\"someday\"", "\"name\"" to "\"nom\"", "2026-12-16" to "2026-13-40")) {
            // Checked first, so each replace is sure to change the text.
            assertTrue(from in text)
            assertNull(LedgerWireJson.decode(text.replace(from, to).toByteArray()), to)
        }
        // A top-level array is not a ledger object, so it decodes to null as well.
        assertNull(LedgerWireJson.decode("[]".toByteArray()))
    }
}
