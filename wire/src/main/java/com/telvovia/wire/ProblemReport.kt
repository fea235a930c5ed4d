/*
 * Collects a problem report (crash, report or feature request) with device details, optional note,
 * reply address, locale, diagnostics, crash data and screenshots, and posts it as one JSON object
 * over HTTP. The screenshot helpers shrink an image until it fits the byte limit before it goes
 * into the report. send then builds the body with toJson and posts it in a single blocking call.
 * Optional strings are trimmed and left out when empty, and an attached crash supplies screen and
 * uptime in place of the diagnostics values.
 */
package com.telvovia.wire

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/**
 * One problem report posted to the report endpoint as JSON.
 */
class ProblemReport(
    val kind: Kind,
    val device: Device,
    val note: String = "",
    val replyEmail: String = "",
    val crash: Crash? = null,
    /** Already-downscaled JPEG bytes. */
    val screenshots: List<ByteArray> = emptyList(),
    /** Locale tag of the user's device. */
    val locale: String = "",
    /**
     * Passive context attached to every report. Blank fields are left out
     * of the JSON.
     */
    val diagnostics: Diagnostics = Diagnostics(),
) {
    /**
     * The wire string, not the enum name, is what goes into the JSON "kind" field.
     */
    enum class Kind(val wire: String) { CRASH("crash"), REPORT("report"), FEATURE("feature") }

    data class Device(
        val platform: String,
        val appVersion: String,
        val osVersion: String,
        val model: String,
    )

    /**
     * Passive context sent with the report. When a [Crash] is attached, its
     * screen and uptime are sent instead of the ones here.
     */
    data class Diagnostics(
        /** Which artifact family produced this. */
        val distribution: String = "",
        /** The artifact build. */
        val buildId: String = "",
        /** OS locale at send time. */
        val systemLocale: String = "",
        /** OS build id. */
        val osBuild: String = "",
        /** Runtime version. */
        val runtime: String = "",
        /** Where the user was when reporting. */
        val screen: String = "",
        /** Uptime in seconds; negative values are not sent. */
        val uptimeSeconds: Long? = null,
    )

    /**
     * The five device and kind keys are always written, even when empty. Every later key is
     * optional, so a receiver must accept its absence.
     */
    fun toJson(): String = buildJsonObject {
        put("kind", kind.wire)
        put("platform", device.platform)
        put("appVersion", device.appVersion)
        put("osVersion", device.osVersion)
        put("device", device.model)
        note.trim().let { if (it.isNotEmpty()) put("note", it) }
        replyEmail.trim().let { if (it.isNotEmpty()) put("replyEmail", it) }
        locale.trim().let { if (it.isNotEmpty()) put("locale", it) }
        diagnostics.distribution.trim().let { if (it.isNotEmpty()) put("distribution", it) }
        diagnostics.buildId.trim().let { if (it.isNotEmpty()) put("buildId", it) }
        diagnostics.systemLocale.trim().let { if (it.isNotEmpty()) put("systemLocale", it) }
        diagnostics.osBuild.trim().let { if (it.isNotEmpty()) put("osBuild", it) }
        diagnostics.runtime.trim().let { if (it.isNotEmpty()) put("runtime", it) }
        /**
         * With a crash attached, its values win: a null crash uptime drops uptimeSeconds entirely
         * rather than falling back to diagnostics.
         */
        val screen = crash?.screen ?: diagnostics.screen
        val uptime = if (crash != null) crash.uptimeSeconds else diagnostics.uptimeSeconds
        screen.trim().let { if (it.isNotEmpty()) put("screen", it) }
        /**
         * Zero is sent and negatives are skipped, so an uptime of -1 produces no key.
         */
        uptime?.let { if (it >= 0) put("uptimeSeconds", it) }
        /**
         * An empty crumb list writes no breadcrumbs key, not an empty array.
         */
        crash?.crumbs?.takeIf { it.isNotEmpty() }?.let { crumbs ->
            put("breadcrumbs", buildJsonArray { crumbs.forEach { add(JsonPrimitive(it)) } })
        }
        crash?.let { put("crash", it.toJsonObject()) }
        if (screenshots.isNotEmpty()) put("screenshots", buildJsonArray {
            // Screenshots beyond the third are silently dropped; a list of five sends only the
            // first three.
            screenshots.take(MAX_SCREENSHOTS).forEach { bytes ->
                add(buildJsonObject {
                    put("contentType", "image/jpeg")
                    // Every screenshot is labelled image/jpeg, so callers must pass JPEG bytes.
                    put("base64", Base64.getEncoder().encodeToString(bytes))
                })
            }
        })
    }.toString()

    companion object {
        const val ENDPOINT = "https://support.example/api/report"
        const val MAX_EDGE = 1600
        const val JPEG_QUALITY = 80
        const val MAX_SCREENSHOT_BYTES = 3_000_000
        const val MAX_SCREENSHOTS = 3

        /**
         * [encode] renders the screenshot at the given max edge. The edge is
         * halved from [MAX_EDGE] down to 200 until the result fits
         * [MAX_SCREENSHOT_BYTES]; returns null if [encode] fails or nothing fits.
         */
        fun fitScreenshot(encode: (maxEdge: Int) -> ByteArray?): ByteArray? {
            // The edges tried are 1600, 800, 400 and 200; after that the edge would be 100, which
            // ends the loop, so encode runs at most four times.
            var edge = MAX_EDGE
            while (edge >= 200) {
                // A failed encode ends the search at once rather than trying a smaller edge.
                val jpeg = encode(edge) ?: return null
                if (jpeg.size <= MAX_SCREENSHOT_BYTES) return jpeg
                edge /= 2
            }
            return null
        }

        /** Size scaled so the longer edge fits [maxEdge], keeping the aspect
         *  ratio; each side is at least 1. */
        fun scaledSize(width: Int, height: Int, maxEdge: Int): Pair<Int, Int> {
            val longest = maxOf(width, height)
            // Images already within the limit keep their exact size and are never enlarged.
            if (longest <= maxEdge) return width to height
            val scale = maxEdge.toDouble() / longest
            // For 4000x3000 at 1600 the scale is 0.4, giving 1600x1200; for 10000x1 the short side
            // rounds to 0 and is raised to 1.
            return Math.max(1, Math.round(width * scale).toInt()) to
                Math.max(1, Math.round(height * scale).toInt())
        }

        /**
         * POSTs the report. Blocking; call off the main thread. Returns true
         * on a 2xx, false on other responses or an I/O failure while sending.
         * A blank URL is a no-op that reports success.
         */
        fun send(report: ProblemReport, url: String = ENDPOINT): Boolean {
            // A blank URL returns before any connection is opened.
            if (url.isBlank()) return true
            // A malformed URL throws here, outside the try, so it reaches the caller instead of
            // returning false.
            val conn = URL(url).openConnection() as HttpURLConnection
            return try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.doOutput = true
                conn.setRequestProperty("content-type", "application/json")
                conn.outputStream.use { it.write(report.toJson().toByteArray()) }
                // Reading the response code completes the exchange; a 404 or 500 returns false
                // without throwing.
                conn.responseCode in 200..299
            } catch (_: IOException) {
                false
            } finally {
                // Runs on success and on failure, so the connection is closed on every path out of
                // the try.
                conn.disconnect()
            }
        }
    }
}
