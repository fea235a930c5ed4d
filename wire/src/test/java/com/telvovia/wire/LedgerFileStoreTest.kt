/*
 * Saves a ledger with one plan to a temporary folder and loads it back. It checks that a missing
 * or truncated ledger.json loads as an empty ledger and that clear deletes the file.
 */
package com.telvovia.wire

import com.telvovia.domain.LedgerEntry
import com.telvovia.domain.Money
import com.telvovia.domain.Plan
import com.telvovia.domain.PlanKind
import com.telvovia.domain.SyncedLedger
import java.io.File
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.io.TempDir

class LedgerFileStoreTest {
    @Test
    fun `save, load and clear`(@TempDir dir: File) {
        val store = LedgerFileStore(dir)
        assertEquals(SyncedLedger(), store.load())
        // The two timestamps are 86_400_000 milliseconds apart, one day, and the entry's Instant
        // is the same moment as the first.
        val plan = Plan("p1", "Concert", Money(6000), 1_800_000_000_000, 1_800_086_400_000, null, null, PlanKind.SPEND)
        val ledger = SyncedLedger(plans = listOf(LedgerEntry("p1", Instant.ofEpochSecond(1_800_000_000), "device-a", plan)))
        store.save(ledger)
        assertEquals(ledger, store.load())
        File(dir, "ledger.json").writeText("{\"plans\":[{\"id\":")
        assertEquals(SyncedLedger(), store.load())
        store.clear()
        assertFalse(File(dir, "ledger.json").exists())
    }
}
