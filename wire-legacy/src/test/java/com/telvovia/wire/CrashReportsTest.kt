/*
 * Records one crash to a temporary folder, sends it to a local stub server, and checks that
 * nothing is left pending and what the server received.
 */
package com.telvovia.wire

import com.telvovia.stub.StubServer
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir

class CrashReportsTest {
    @Test
    fun `a pending crash is sent and cleared`(@TempDir dir: File) {
        val server = StubServer().start()
        try {
            val reports = CrashReports(dir)
            reports.record(Crash.from(IllegalStateException("id 42")))
            reports.alwaysSend = true
            reports.sendSilentlyIfAllowed(ProblemReport.Device("android", "1.0", "14", "Pixel"), server.url + "/api/report")
            assertNull(reports.pending())
            // Each digit of the message is expected to become '#', so "id 42" arrives as "id ##".
            assertEquals("id ##", server.reports.single()["crash"]!!.jsonObject["message"]!!.jsonPrimitive.content)
        } finally {
            server.stop()
        }
    }
}
