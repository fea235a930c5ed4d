package com.telvovia.wire

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * A diagnostic trace of an uncaught crash, for inclusion in a problem report.
 *
 * Redaction is best-effort: exception messages have quoted literals collapsed
 * and every digit replaced with `#` before they leave the device; stack frame
 * lines are kept as they are.
 */
data class Crash(
    val type: String,
    val message: String,
    val stack: String,
) {
    fun toJsonObject(): JsonObject = buildJsonObject {
        put("type", type)
        put("message", message)
        put("stack", stack)
    }

    companion object {
        /** Cap on how many stack/cause lines are kept. */
        private const val MAX_LINES = 120

        /**
         * Best-effort redaction of an exception message before upload: each
         * quoted string literal is reduced to its opening quote, an ellipsis and
         * that quote again, and each digit becomes `#`.
         */
        fun redacted(message: String): String =
            message
                .replace(Regex("\"[^\"]*\"|'[^']*'")) { match ->
                    "${match.value[0]}…${match.value[0]}"
                }
                .replace(Regex("\\d"), "#")

        /**
         * Builds a [Crash] from [error], flattening its `cause` chain into one
         * `stack` string: the top-level frames first, then a "Caused by:" line
         * and the frames of each nested cause. Capped at [MAX_LINES] lines; a
         * cause that was already seen ends the walk.
         */
        fun from(error: Throwable): Crash {
            val lines = mutableListOf<String>()
            var current: Throwable? = error
            val seen = mutableSetOf<Throwable>()
            // seen.add stops the walk if a cause chain loops back on itself. The size check runs
            // only before each throwable, so one long trace can overshoot MAX_LINES, which is why
            // the stack is trimmed again below.
            while (current != null && seen.add(current) && lines.size < MAX_LINES) {
                // The top-level error's type and message have their own fields, so only nested
                // causes get a "Caused by:" line.
                if (current !== error) {
                    lines += "Caused by: ${current::class.java.name}: ${redacted(current.message ?: "")}"
                }
                for (frame in current.stackTrace) {
                    lines += frame.toString()
                }
                current = current.cause
            }
            // Redaction runs before the 1000-character cap. For example, `bad "x1" at 42` becomes
            // `bad "…" at ##`.
            return Crash(
                type = error::class.java.name,
                message = redacted(error.message ?: "").take(1000),
                stack = lines.take(MAX_LINES).joinToString("\n"),
            )
        }

        /**
         * Yields null for malformed JSON, a non-object root, a missing key, or a non-primitive
         * value.
         */
        fun fromJson(text: String): Crash? = runCatching {
            val root = Json.parseToJsonElement(text).jsonObject
            Crash(
                type = root.getValue("type").jsonPrimitive.content,
                message = root.getValue("message").jsonPrimitive.content,
                stack = root.getValue("stack").jsonPrimitive.content,
            )
        }.getOrNull()
    }
}
