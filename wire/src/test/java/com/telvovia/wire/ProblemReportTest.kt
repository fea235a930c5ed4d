/*
 * Checks ProblemReport's pure helpers without a network: JSON building, screenshot fitting and
 * size scaling. The JSON test parses toJson's output and compares the exact key set, so adding or
 * renaming a field means updating that set. The screenshot test passes a fake encoder lambda and
 * records each edge it is asked for.
 */
package com.telvovia.wire

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ProblemReportTest {
    private val device = ProblemReport.Device("android", "1.2", "14", "Pixel")

    @Test
    fun `toJson leaves blanks out and takes the crash's context`() {
        // Note and buildId are blank, so neither key may appear, and four screenshots are given to
        // check the cap of three.
        val report = ProblemReport(
            kind = ProblemReport.Kind.REPORT, device = device, note = "  ", replyEmail = " a@b.c ",
            crash = Crash("T", "m", "s", screen = "goals", uptimeSeconds = 0, crumbs = listOf("diffs", "goals")),
            screenshots = List(4) { byteArrayOf(it.toByte()) },
            diagnostics = ProblemReport.Diagnostics(buildId = " ", runtime = "jvm", screen = "settings", uptimeSeconds = 99),
        )
        val json = Json.parseToJsonElement(report.toJson()).jsonObject
        assertEquals(
            setOf("kind", "platform", "appVersion", "osVersion", "device", "replyEmail", "runtime", "screen",
                "uptimeSeconds", "breadcrumbs", "crash", "screenshots"),
            json.keys,
        )
        assertEquals("a@b.c", json["replyEmail"]!!.jsonPrimitive.content)
        // The crash's screen and uptime win over the diagnostics' settings and 99, and an uptime
        // of 0 is still written.
        assertEquals("goals", json["screen"]!!.jsonPrimitive.content)
        assertEquals("0", json["uptimeSeconds"]!!.jsonPrimitive.content)
        assertEquals(3, json["screenshots"]!!.jsonArray.size)
    }

    @Test
    fun `fitScreenshot halves the edge until the bytes fit`() {
        val edges = mutableListOf<Int>()
        val fit = ProblemReport.fitScreenshot { edge ->
            edges += edge
            // Bytes over the limit above edge 400 make 1600 and 800 fail, so the search stops at
            // 400.
            ByteArray(if (edge > 400) ProblemReport.MAX_SCREENSHOT_BYTES + 1 else 10)
        }
        assertEquals(listOf(1600, 800, 400), edges)
        assertEquals(10, fit!!.size)
        assertNull(ProblemReport.fitScreenshot { null })
    }

    @Test
    fun `scaledSize keeps the aspect and a pixel a side`() {
        assertEquals(1600 to 1200, ProblemReport.scaledSize(4000, 3000, 1600))
        // 10000 by 1 scales to 0.16 pixels high, which is kept at 1, while 800 by 600 already fits
        // within 1600 and stays as it is.
        assertEquals(1600 to 1, ProblemReport.scaledSize(10000, 1, 1600))
        assertEquals(800 to 600, ProblemReport.scaledSize(800, 600, 1600))
    }
}
