/*
 * Turns a Throwable into a redacted, size-bounded crash record and converts it to and from a flat
 * JSON object for storage. from walks the cause chain into a capped stack text and scrubs messages
 * through redacted. toJsonObject writes only the fields that are set, and fromJson reads them
 * back, restoring defaults for absent ones and dropping crumbs outside CrashContext.SCREENS.
 */
package com.telvovia.wire

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * A crash: the exception type, its redacted message, and its stack with the chain
 * of causes, plus where the person was (a coarse screen name), the last screens
 * visited, and how long they'd been in the app.
 */
data class Crash(
    val type: String,
    val message: String,
    val stack: String,
    /** Coarse screen name (e.g. "diffs") — no ids, no payload. "" = unknown. */
    val screen: String = "",
    val uptimeSeconds: Long? = null,
    /** Last screens visited before the crash, oldest first. */
    val crumbs: List<String> = emptyList(),
) {
    /**
     * An empty screen, a null uptime and empty crumbs are left out entirely. Crumbs become one
     * comma-joined string, which splits back cleanly because no name in CrashContext.SCREENS
     * contains a comma.
     */
    fun toJsonObject(): JsonObject = buildJsonObject {
        put("type", type)
        put("message", message)
        put("stack", stack)
        if (screen.isNotEmpty()) put("screen", screen)
        uptimeSeconds?.let { put("uptimeSeconds", it) }
        if (crumbs.isNotEmpty()) put("crumbs", crumbs.joinToString(","))
    }

    companion object {
        private const val MAX_LINES = 120

        /**
         * Build a [Crash] from a [Throwable]: its message, stack and causes, redacted.
         * Digits and quoted spans (double or single quotes) are scrubbed from every message.
         */
        fun from(error: Throwable): Crash {
            val frames = ArrayList<String>()
            val seen = LinkedHashSet<Throwable>()
            var current: Throwable? = error
            // Walk the chain of causes, stopping on a cycle or once enough lines are collected.
            while (current != null && seen.add(current) && frames.size < MAX_LINES) {
                // Each cause gets a header line with its redacted message. The top error's message
                // goes into message instead, so it is skipped here.
                if (current !== error) frames += "Caused by: ${current.javaClass.name}: ${redacted(current.message.orEmpty())}"
                frames += current.stackTrace.map(StackTraceElement::toString)
                current = current.cause
            }
            // The loop checks the cap only between causes, so one throwable can push past it: 100
            // frames plus a 51-line cause gives 151 lines, and take keeps the first 120.
            return Crash(
                type = error.javaClass.name,
                // Scrub, then bound.
                message = redacted(error.message.orEmpty()).take(1000),
                stack = frames.take(MAX_LINES).joinToString("\n"),
            )
        }

        // Quoted spans keep only their quote marks around an ellipsis; every digit becomes '#'.
        fun redacted(message: String): String {
            // Quotes are replaced before digits, so digits inside a quoted span vanish with it: id
            // "u7" took 15ms becomes id "…" took ##ms.
            val scrubbed = message.replace(Regex("\"[^\"]*\"|'[^']*'")) { match -> val quote = match.value.first(); "$quote…$quote" }
            return scrubbed.replace(Regex("\\d"), "#")
        }

        /** Parse a stored crash back; null when the text is unreadable. */
        fun fromJson(text: String): Crash? = runCatching {
            // Any parse failure, or a missing type, message or stack, throws inside runCatching
            // and yields null.
            val root = Json.parseToJsonElement(text).jsonObject
            Crash(
                type = root.getValue("type").jsonPrimitive.content,
                message = root.getValue("message").jsonPrimitive.content,
                stack = root.getValue("stack").jsonPrimitive.content,
                screen = root["screen"]?.jsonPrimitive?.content.orEmpty(),
                uptimeSeconds = root["uptimeSeconds"]?.jsonPrimitive?.content?.toLongOrNull(),
                // Only names from the fixed vocabulary are kept.
                crumbs = root["crumbs"]?.jsonPrimitive?.content.orEmpty().split(',')
                    .filter { it in CrashContext.SCREENS },
            )
        }.getOrNull()
    }
}
