/*
 * Turns a SyncedLedger into UTF-8 JSON bytes and back, implementing LedgerSyncClient.LedgerJson.
 * Each of the five collections becomes a top-level array of envelopes holding id, updatedAt,
 * updatedBy and record; a per-type encode function builds the record and its matching decode
 * function reads it. Every timestamp is written as seconds from the reference epoch in the
 * object's KDoc, as a bare numeric literal, and every money amount is boxed in an object with a
 * cents field. Optional fields are left out rather than written as null, and the read helpers
 * treat a missing key and a JSON null alike. Decoding is all-or-nothing: any exception thrown
 * inside a decoder turns into a null ledger.
 */
package com.telvovia.wire

import com.telvovia.domain.ActualSource
import com.telvovia.domain.Allocation
import com.telvovia.domain.AllocationMode
import com.telvovia.domain.BaselineSource
import com.telvovia.domain.Confidence
import com.telvovia.domain.DayKey
import com.telvovia.domain.Decision
import com.telvovia.domain.DecisionKind
import com.telvovia.domain.DecisionOption
import com.telvovia.domain.DecisionOptionRole
import com.telvovia.domain.Goal
import com.telvovia.domain.GoalPhotoTextColor
import com.telvovia.domain.GoalStatus
import com.telvovia.domain.LedgerEntry
import com.telvovia.domain.LedgerSyncClient
import com.telvovia.domain.Money
import com.telvovia.domain.MonthKey
import com.telvovia.domain.Plan
import com.telvovia.domain.PlanKind
import com.telvovia.domain.RecurringPeriodUnit
import com.telvovia.domain.RecurringRule
import com.telvovia.domain.RecurringRuleStatus
import com.telvovia.domain.SyncedLedger
import com.telvovia.domain.WeekKey
import com.telvovia.domain.WeeklyPlan

import java.math.BigDecimal
import java.time.Instant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * JSON wire codec for the synced ledger.
 *
 * Dates are written as seconds since Apple's reference epoch; money values are boxed as `{"cents": n}`.
 */
object LedgerWireJson : LedgerSyncClient.LedgerJson {
    /** Apple's reference epoch (2001-01-01T00:00:00Z) in Unix seconds. */
    const val APPLE_EPOCH_OFFSET_SECONDS = 978307200L

    /**
     * One shared instance writes the encoded tree and parses incoming bytes. The decoders look
     * keys up by name, so any key they do not ask for is never read.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The five arrays are always written, even when empty. Each goes through entries(), which
     * wraps every record in the same envelope.
     */
    override fun encode(ledger: SyncedLedger): ByteArray {
        val root = buildJsonObject {
            put("decisions", entries(ledger.decisions, ::encodeDecision))
            put("goals", entries(ledger.goals, ::encodeGoal))
            put("allocations", entries(ledger.allocations, ::encodeAllocation))
            put("plans", entries(ledger.plans, ::encodePlan))
            put("recurringRules", entries(ledger.recurringRules, ::encodeRecurringRule))
        }
        // Text is encoded as UTF-8, matching the charset decode uses to turn bytes back into a
        // string.
        return json.encodeToString(JsonElement.serializer(), root).toByteArray(Charsets.UTF_8)
    }

    /**
     * Any failure while parsing yields null for the whole ledger, never a partial one. This covers
     * a missing required key, an enum raw value with no match, a non-object root, or cents beyond
     * Long range.
     */
    override fun decode(bytes: ByteArray): SyncedLedger? = try {
        // jsonObject throws when the root is an array or a primitive, so a non-object document
        // lands in the catch below.
        val root = json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject
        // A top-level key that is absent reads as an empty list, so a document missing whole
        // collections still decodes. A key that is present but holds something other than an array
        // throws instead.
        SyncedLedger(
            decisions = list(root, "decisions", ::decodeDecision),
            goals = list(root, "goals", ::decodeGoal),
            allocations = list(root, "allocations", ::decodeAllocation),
            plans = list(root, "plans", ::decodePlan),
            recurringRules = list(root, "recurringRules", ::decodeRecurringRule),
        )
    } catch (_: Exception) {
        // Covers NullPointerException from the !! on required keys, NoSuchElementException from
        // enum lookups, and the parse and number-format errors thrown by the JSON helpers.
        null
    }

    // -- Envelope -----------------------------------------------------------------------------

    private fun <T> entries(entries: List<LedgerEntry<T>>, record: (T) -> JsonObject): JsonArray =
        buildJsonArray {
            entries.forEach { entry ->
                add(
                    buildJsonObject {
                        put("id", entry.id)
                        // Example: an updatedAt one and a half seconds past the reference epoch
                        // gives toEpochMilli minus the offset, which is 1.5. dateLiteral writes
                        // this as 1.5, while a whole 60.0 becomes 60 after stripTrailingZeros and
                        // toPlainString. Precision below a millisecond is lost in toEpochMilli.
                        put("updatedAt", dateLiteral(entry.updatedAt.appleSeconds()))
                        put("updatedBy", entry.updatedBy)
                        put("record", record(entry.record))
                    },
                )
            }
        }

    /**
     * Each element must be an object with string id and updatedBy, a numeric updatedAt and an
     * object record. Any one of these missing throws, and the whole decode returns null.
     */
    private fun <T> list(root: JsonObject, key: String, record: (JsonObject) -> T): List<LedgerEntry<T>> =
        (root[key]?.jsonArray ?: emptyList()).map { element ->
            val obj = element.jsonObject
            LedgerEntry(
                id = obj.string("id")!!,
                updatedAt = obj.num("updatedAt")!!.appleInstant(),
                updatedBy = obj.string("updatedBy")!!,
                record = record(obj["record"]!!.jsonObject),
            )
        }

    // -- Decision -----------------------------------------------------------------------------

    internal fun encodeDecision(d: Decision): JsonObject = buildJsonObject {
        // Nullable fields go through ?.let so they are omitted instead of being written as JSON
        // null.
        put("id", d.id)
        put("occurredAt", dateLiteral(d.occurredAt.appleSeconds()))
        // The day key travels as its toString form. On the way back DayKey(String) may return
        // null, and the !! turns an unparsable value into a failed decode.
        put("dayKey", d.dayKey.toString())
        // The week key is the only nested key object. Its three parts are read back with
        // jsonPrimitive.int, so a fractional or quoted non-numeric value throws.
        put("weekKey", buildJsonObject {
            put("isoYear", d.weekKey.year)
            put("isoWeek", d.weekKey.week)
            put("firstWeekday", d.weekKey.firstWeekday)
        })
        put("monthKey", d.monthKey.toString())
        // Enums travel as rawValue. The decoder searches entries with first, so a raw value that
        // matches no entry throws NoSuchElementException.
        put("kind", d.kind.rawValue)
        d.label?.let { put("label", it) }
        d.categoryKey?.let { put("categoryKey", it) }
        // diffCents is written as stored, next to baseline and actual, and the decoder hands all
        // three back to Decision.restore unchanged.
        put("baselineCents", d.baselineCents.money())
        put("actualCents", d.actualCents.money())
        put("diffCents", d.diffCents.money())
        put("baselineSource", d.baselineSource.rawValue)
        put("actualSource", d.actualSource.rawValue)
        d.confidence?.let { put("confidence", it.rawValue) }
        d.note?.let { put("note", it) }
        // options is always written, as an empty array when there are none. The decoder also
        // accepts the key being absent and treats it as empty.
        put("options", buildJsonArray {
            d.options.forEach { option ->
                add(
                    buildJsonObject {
                        put("role", option.role.rawValue)
                        option.label?.let { put("label", it) }
                        put("amountCents", option.amountCents.money())
                    },
                )
            }
        })
        d.recurringRuleId?.let { put("recurringRuleId", it) }
        d.deletedAt?.let { put("deletedAt", dateLiteral(it.appleSeconds())) }
    }

    /**
     * weekKey is required. If it is absent, the !! throws before any other field is read.
     */
    internal fun decodeDecision(o: JsonObject): Decision {
        val wk = o["weekKey"]!!.jsonObject
        return Decision.restore(
            id = o.string("id")!!,
            occurredAt = o.num("occurredAt")!!.appleInstant(),
            dayKey = DayKey(o.string("dayKey")!!)!!,
            weekKey = WeekKey(wk["isoYear"]!!.jsonPrimitive.int, wk["isoWeek"]!!.jsonPrimitive.int, wk["firstWeekday"]!!.jsonPrimitive.int),
            monthKey = MonthKey(o.string("monthKey")!!)!!,
            kind = DecisionKind.entries.first { it.rawValue == o.string("kind") },
            label = o.string("label"),
            categoryKey = o.string("categoryKey"),
            baselineCents = o.money("baselineCents"),
            actualCents = o.money("actualCents"),
            diffCents = o.money("diffCents"),
            baselineSource = BaselineSource.entries.first { it.rawValue == o.string("baselineSource") },
            actualSource = ActualSource.entries.first { it.rawValue == o.string("actualSource") },
            confidence = o.string("confidence")?.let { s -> Confidence.entries.first { it.rawValue == s } },
            note = o.string("note"),
            options = (o["options"]?.jsonArray ?: emptyList()).map { element ->
                val po = element.jsonObject
                // An option needs a role and an amount; its label is optional, as on the encode
                // side.
                DecisionOption(
                    role = DecisionOptionRole.entries.first { it.rawValue == po.string("role") },
                    label = po.string("label"),
                    amountCents = po.money("amountCents"),
                )
            },
            recurringRuleId = o.string("recurringRuleId"),
            deletedAt = o.num("deletedAt")?.appleInstant(),
        )
    }

    // -- Goal ---------------------------------------------------------------------------------

    internal fun encodeGoal(g: Goal): JsonObject = buildJsonObject {
        // name and status are required on decode, while photoRef and targetDate are optional.
        put("id", g.id)
        put("name", g.name)
        put("targetCents", g.targetCents.money())
        put("allocatedCents", g.allocatedCents.money())
        g.photoRef?.let { put("photoRef", it) }
        g.targetDate?.let { put("targetDate", dateLiteral(it.appleSeconds())) }
        put("status", g.status.rawValue)
        // LIGHT is never written, so it round-trips through the decoder's default. Only other
        // colours appear on the wire.
        if (g.photoTextColor != GoalPhotoTextColor.LIGHT) put("photoTextColor", g.photoTextColor.rawValue)
        // The weekly plan is a nested object that is present only when set. On decode, all three
        // of its fields are required.
        g.weeklyPlan?.let { wp ->
            put("weeklyPlan", buildJsonObject {
                put("stepCents", wp.stepCents.money())
                // order is read back through WeeklyPlan.Order.fromRawValue with !!, so an unknown
                // value fails the whole decode.
                put("order", wp.order.rawValue)
                put("startedAt", dateLiteral(wp.startedAt.appleSeconds()))
            })
        }
    }

    internal fun decodeGoal(o: JsonObject): Goal = Goal.create(
        id = o.string("id")!!,
        name = o.string("name")!!,
        targetCents = o.money("targetCents"),
        allocatedCents = o.money("allocatedCents"),
        photoRef = o.string("photoRef"),
        targetDate = o.num("targetDate")?.appleInstant(),
        status = GoalStatus.entries.first { it.rawValue == o.string("status") },
        // Absent value defaults to LIGHT.
        photoTextColor = o.string("photoTextColor")
            ?.let { s -> GoalPhotoTextColor.entries.first { it.rawValue == s } } ?: GoalPhotoTextColor.LIGHT,
        // Absent value stays null.
        weeklyPlan = o["weeklyPlan"]?.jsonObject?.let { wp ->
            WeeklyPlan(
                stepCents = wp.money("stepCents"),
                order = WeeklyPlan.Order.fromRawValue(wp.string("order")!!)!!,
                startedAt = wp.num("startedAt")!!.appleInstant(),
            )
        },
    )

    // -- Allocation ---------------------------------------------------------------------------

    internal fun encodeAllocation(a: Allocation): JsonObject = buildJsonObject {
        // Only decisionId and externalTransferId are optional. goalId, amount and mode are always
        // written.
        put("id", a.id)
        a.decisionId?.let { put("decisionId", it) }
        put("goalId", a.goalId)
        put("amountCents", a.amountCents.money())
        put("mode", a.mode.rawValue)
        a.externalTransferId?.let { put("externalTransferId", it) }
    }

    internal fun decodeAllocation(o: JsonObject): Allocation = Allocation.create(
        id = o.string("id")!!,
        decisionId = o.string("decisionId"),
        goalId = o.string("goalId")!!,
        amountCents = o.money("amountCents"),
        mode = AllocationMode.entries.first { it.rawValue == o.string("mode") },
        externalTransferId = o.string("externalTransferId"),
    )

    // -- Plan ---------------------------------------------------------------------------------

    internal fun encodePlan(p: Plan): JsonObject = buildJsonObject {
        // Plan timestamps are Unix epoch milliseconds held as Long. appleSecondsFromMillis divides
        // by 1000.0 and subtracts the offset, so 978307260000 becomes 60, and decodePlan's
        // appleMillis maps 60 back to 978307260000.
        put("id", p.id)
        put("label", p.label)
        put("plannedCents", p.plannedCents.money())
        put("checkInAt", dateLiteral(p.checkInAtMillis.appleSecondsFromMillis()))
        put("expiresAt", dateLiteral(p.expiresAtMillis.appleSecondsFromMillis()))
        p.answeredAtMillis?.let { put("answeredAt", dateLiteral(it.appleSecondsFromMillis())) }
        p.decisionId?.let { put("decisionId", it) }
        // SPEND is left out, so a missing kind marks the default. The decoder passes the
        // possibly-null string straight to PlanKind.fromWire.
        if (p.kind != PlanKind.SPEND) put("kind", p.kind.wireName)
    }

    /**
     * Plan is built through its constructor, and the two dates are kept in milliseconds instead of
     * being turned into Instant.
     */
    internal fun decodePlan(o: JsonObject): Plan = Plan(
        id = o.string("id")!!,
        label = o.string("label")!!,
        plannedCents = o.money("plannedCents"),
        checkInAtMillis = o.num("checkInAt")!!.appleMillis(),
        expiresAtMillis = o.num("expiresAt")!!.appleMillis(),
        answeredAtMillis = o.num("answeredAt")?.appleMillis(),
        decisionId = o.string("decisionId"),
        kind = PlanKind.fromWire(o.string("kind")),
    )

    // -- RecurringRule ------------------------------------------------------------------------

    internal fun encodeRecurringRule(r: RecurringRule): JsonObject = buildJsonObject {
        // diffCents is written here, but decodeRecurringRule does not read it back; only
        // previousCents and newCents reach RecurringRule.create.
        put("id", r.id)
        r.label?.let { put("label", it) }
        r.categoryKey?.let { put("categoryKey", it) }
        put("previousCents", r.previousCents.money())
        put("newCents", r.newCents.money())
        put("diffCents", r.diffCents.money())
        put("periodUnit", r.periodUnit.rawValue)
        put("startsOn", r.startsOn.toString())
        put("maxPeriods", r.maxPeriods)
        put("status", r.status.rawValue)
        // lastMaterialisedKey uses the same DayKey text form as startsOn. When present it must
        // parse, or the !! fails the decode.
        r.lastMaterialisedKey?.let { put("lastMaterialisedKey", it.toString()) }
    }

    /**
     * maxPeriods is required and read as an Int, so a missing value or one too large for Int
     * throws.
     */
    internal fun decodeRecurringRule(o: JsonObject): RecurringRule = RecurringRule.create(
        id = o.string("id")!!,
        label = o.string("label"),
        categoryKey = o.string("categoryKey"),
        previousCents = o.money("previousCents"),
        newCents = o.money("newCents"),
        periodUnit = RecurringPeriodUnit.entries.first { it.rawValue == o.string("periodUnit") },
        startsOn = DayKey(o.string("startsOn")!!)!!,
        maxPeriods = o["maxPeriods"]!!.jsonPrimitive.int,
        status = RecurringRuleStatus.entries.first { it.rawValue == o.string("status") },
        lastMaterialisedKey = o.string("lastMaterialisedKey")?.let { DayKey(it)!! },
    )

    // -- Money box / date / leaf helpers ------------------------------------------------------

    private fun Money.money(): JsonObject = buildJsonObject { put("cents", value) }

    /**
     * Cents are read as a Long, as Money holds them. A stored value outside the 64-bit range
     * throws, so decode returns null.
     */
    private fun JsonObject.money(key: String): Money = Money(this[key]!!.jsonObject["cents"]!!.jsonPrimitive.long)

    /** Apple-seconds emitted as an unquoted numeric literal without trailing zeros. */
    private fun dateLiteral(appleSeconds: Double): JsonElement =
        JsonUnquotedLiteral(BigDecimal.valueOf(appleSeconds).stripTrailingZeros().toPlainString())

    /**
     * Drops any sub-millisecond part before converting, so encoding an Instant and decoding it
     * again gives at most millisecond precision.
     */
    private fun Instant.appleSeconds(): Double = toEpochMilli() / 1000.0 - APPLE_EPOCH_OFFSET_SECONDS

    /**
     * Routes through appleMillis, so its rounding to the nearest millisecond also applies to
     * Instant fields. For example, 1.5 seconds maps to 978307201500 milliseconds.
     */
    private fun Double.appleInstant(): Instant = Instant.ofEpochMilli(appleMillis())

    /** Unix epoch millis to Apple-seconds. */
    private fun Long.appleSecondsFromMillis(): Double = this / 1000.0 - APPLE_EPOCH_OFFSET_SECONDS

    /** Apple-seconds back to wall-clock Unix millis, rounded to the nearest millisecond. */
    private fun Double.appleMillis(): Long = Math.round((this + APPLE_EPOCH_OFFSET_SECONDS) * 1000.0)

    /**
     * A JSON null counts as absent. A nested object or array under the key makes jsonPrimitive
     * throw, and a number is returned as its literal text.
     */
    private fun JsonObject.string(key: String): String? =
        this[key]?.jsonPrimitive?.let { if (it is JsonNull) null else it.content }

    /**
     * Like string(), this treats JSON null as absent. A primitive whose content does not parse as
     * a double throws, which fails the whole decode.
     */
    private fun JsonObject.num(key: String): Double? =
        this[key]?.jsonPrimitive?.let { if (it is JsonNull) null else it.double }
}
