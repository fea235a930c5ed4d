package com.telvovia.wire

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One feedback submission: a crash, a free-form report, or a feature request.
 * Body serialized via [toJson]; optional screenshots are JPEGs sent base64
 * under `screenshots[]`.
 */
class ProblemReport(
    val kind: Kind,
    val device: Device,
    val note: String = "",
    val replyEmail: String = "",
    val crash: Crash? = null,
    val screenshots: List<ByteArray> = emptyList(),
    /**
     * The UI language the user had set at submission time ("en", "es", ...).
     * Empty when unknown; then it is left out of the JSON.
     */
    val locale: String = "",
) {
    /**
     * The wire strings are what the JSON carries, so constants can be renamed but these values
     * must stay.
     */
    enum class Kind(val wire: String) {
        CRASH("crash"),
        REPORT("report"),
        FEATURE("feature"),
    }

    data class Device(
        val platform: String,
        val appVersion: String,
        val osVersion: String,
        val model: String,
    )

    fun toJson(): String = buildJsonObject {
        put("kind", kind.wire)
        put("platform", device.platform)
        put("appVersion", device.appVersion)
        put("osVersion", device.osVersion)
        put("device", device.model)
        /**
         * A whitespace-only note is left out of the JSON, like a blank one.
         */
        note.trim().takeIf { it.isNotEmpty() }?.let { put("note", it) }
        // Optional contact address; omitted when blank.
        replyEmail.trim().takeIf { it.isNotEmpty() }?.let { put("replyEmail", it) }
        // Which language the user had set; omitted when blank.
        locale.trim().takeIf { it.isNotEmpty() }?.let { put("locale", it) }
        crash?.let { put("crash", it.toJsonObject()) }
        if (screenshots.isNotEmpty()) {
            put("screenshots", buildJsonArray {
                // Screenshots past the third are dropped without notice.
                for (jpeg in screenshots.take(MAX_SCREENSHOTS)) {
                    add(buildJsonObject {
                        put("contentType", "image/jpeg")
                        put("base64", Base64.getEncoder().encodeToString(jpeg))
                    })
                }
            })
        }
    }.toString()

    companion object {
        const val ENDPOINT = "https://reports.example/api/report"

        // Screenshots are shrunk to at most 1600px per side at JPEG quality 80.
        const val MAX_EDGE = 1600
        const val JPEG_QUALITY = 80
        const val MAX_SCREENSHOT_BYTES = 3_000_000
        const val MAX_SCREENSHOTS = 3

        /**
         * Encodes at [MAX_EDGE], halving the edge until the bytes fit
         * [MAX_SCREENSHOT_BYTES]. Returns null if even a 200px render cannot
         * fit, or if [encode] cannot render the image at all.
         */
        fun fitScreenshot(encode: (maxEdge: Int) -> ByteArray?): ByteArray? {
            var edge = MAX_EDGE
            // Edges tried are 1600, 800, 400 and 200, so encode runs at most four times. Halving
            // 200 gives 100, which ends the loop.
            while (edge >= 200) {
                // A null from encode ends the search at once; smaller edges are not tried.
                val bytes = encode(edge) ?: return null
                if (bytes.size <= MAX_SCREENSHOT_BYTES) return bytes
                edge /= 2
            }
            return null
        }

        /**
         * Target size keeping aspect ratio, shrinking only when the longest
         * edge exceeds [maxEdge]. Each side is at least 1.
         */
        fun scaledSize(width: Int, height: Int, maxEdge: Int): Pair<Int, Int> {
            val longest = maxOf(width, height)
            if (longest <= maxEdge) return width to height
            val scale = maxEdge.toDouble() / longest
            // Example: 4000x3000 with maxEdge 1600 gives scale 0.4 and 1600x1200. A 1x5000 image
            // scales its width to 0.32, which rounds to 0, so maxOf keeps it at 1.
            return maxOf(1, Math.round(width * scale).toInt()) to maxOf(1, Math.round(height * scale).toInt())
        }

        /**
         * POSTs the report as JSON to [url]. A blank [url] makes no request
         * and returns `true`. Transport failures return false. Blocking; must
         * be called off the main thread.
         */
        fun send(report: ProblemReport, url: String = ENDPOINT): Boolean {
            if (url.isBlank()) return true
            val connection = URL(url).openConnection() as HttpURLConnection
            return try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.doOutput = true
                connection.setRequestProperty("content-type", "application/json")
                // Kotlin's toByteArray() defaults to UTF-8, which matches the JSON content type.
                connection.outputStream.use { it.write(report.toJson().toByteArray()) }
                // Reading responseCode completes the exchange. Any non-2xx status returns false
                // rather than throwing.
                connection.responseCode in 200..299
            } catch (_: IOException) {
                // ConnectException/SocketTimeoutException are IOExceptions too.
                false
            } finally {
                connection.disconnect()
            }
        }
    }
}
