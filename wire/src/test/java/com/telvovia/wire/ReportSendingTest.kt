/*
 * Runs crash sending and ProblemReport.send against a StubServer started for each test instance
 * and stopped after each test, reading what arrived from server.reports. The crash test walks
 * through the consent check, a failed send and a successful one in that order, since each step
 * depends on the pending crash left by the previous one.
 */
package com.telvovia.wire

import com.telvovia.stub.StubServer
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir

class ReportSendingTest {
    private val server = StubServer().start()
    private val url = server.url + "/api/report"
    private val device = ProblemReport.Device("android", "1.2", "14", "Pixel")

    @AfterTest
    fun stop() = server.stop()

    @Test
    fun `a pending crash is sent only when always-send is on`(@TempDir dir: File) {
        val reports = CrashReports(dir)
        reports.record(Crash("T", "m", "s", screen = "goals", uptimeSeconds = 12, crumbs = listOf("diffs", "goals")))
        // With alwaysSend not yet set, the recorded crash stays unsent.
        reports.sendSilentlyIfAllowed(device, url)
        assertTrue(server.reports.isEmpty())
        reports.alwaysSend = true
        // A server that is started and then stopped gives a URL that refuses connections, so the
        // crash stays pending for the next try.
        val down = StubServer().start().apply { stop() }
        reports.sendSilentlyIfAllowed(device, down.url + "/api/report")
        assertNotNull(reports.pending())
        reports.sendSilentlyIfAllowed(device, url)
        assertNull(reports.pending())
        val sent = server.reports.single()
        assertEquals("crash goals 12 [\"diffs\",\"goals\"]",
            listOf("kind", "screen", "uptimeSeconds").joinToString(" ") { sent[it]!!.jsonPrimitive.content } + " " + sent["breadcrumbs"])
    }

    @Test
    fun `send tells whether the server took the report`() {
        val report = ProblemReport(ProblemReport.Kind.FEATURE, device, note = "dark mode")
        assertTrue(ProblemReport.send(report, url))
        assertFalse(ProblemReport.send(report, server.url + "/api/nowhere"))
        // A blank URL reports success without posting, so only the first send reaches the server.
        assertTrue(ProblemReport.send(report, " "))
        assertEquals(1, server.reports.size)
    }
}
