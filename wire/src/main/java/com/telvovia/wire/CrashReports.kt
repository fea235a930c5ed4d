/*
 * Persists at most one pending crash and an opt-in always-send flag as files in a directory.
 * install chains a default uncaught-exception handler that builds a Crash, adds CrashContext's
 * screen, uptime and crumbs, and stores it through record. Later, sendSilentlyIfAllowed reads it
 * back with pending, sends it through ProblemReport only when alwaysSend is on, and clears it
 * after a successful send.
 */
package com.telvovia.wire

import java.io.File

/**
 * Crash capture and the opt-in Always-send rule.
 *
 * A crash is written to disk by its own handler and kept as the pending crash;
 * with the rule on, it can be sent silently. The rule survives crashes because
 * it is a preference stored as a file, not a send.
 */
class CrashReports(
    private val directory: File,
) {
    /**
     * One fixed file, so each recorded crash overwrites the one before it.
     */
    private val pendingFile: File get() = File(directory, "pending-crash.json")
    private val alwaysFile: File get() = File(directory, "always-send-crash-reports")

    /**
     * Install the hook that records crashes, remembering whatever handler was
     * installed before and calling it afterwards.
     */
    fun install() {
        // startNanos is set when CrashContext is first touched, so this call fixes the zero point
        // at install.
        CrashContext.uptimeSeconds() // anchor "seconds since launch" at startup, not first crash
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                record(
                    Crash.from(error).copy(
                        screen = CrashContext.screen,
                        uptimeSeconds = CrashContext.uptimeSeconds(),
                        crumbs = CrashContext.crumbs(),
                    ),
                )
            } catch (ignored: Throwable) {
                // Never let the crash handler itself throw out of the handler.
            }
            // The earlier handler still runs, so existing crash behaviour is kept. With none
            // installed, the trace is printed.
            previous?.uncaughtException(thread, error) ?: error.printStackTrace()
        }
    }

    /** Keep this crash as the pending one. */
    fun record(crash: Crash) {
        directory.mkdirs()
        pendingFile.writeText(crash.toJsonObject().toString())
    }

    /** The crash waiting to be sent, if any. */
    fun pending(): Crash? =
        runCatching { Crash.fromJson(pendingFile.readText()) }.getOrNull()

    /** Forget the pending crash. */
    fun clear() {
        pendingFile.delete()
    }

    /** The Settings toggle. Off by default. */
    var alwaysSend: Boolean
        get() = alwaysFile.isFile
        set(value) {
            // Only the file's presence matters; its content is left empty.
            if (value) {
                directory.mkdirs()
                alwaysFile.writeText("")
            } else {
                alwaysFile.delete()
            }
        }

    /**
     * If the rule is on: send the pending crash silently, and forget it once the
     * send succeeds.
     */
    fun sendSilentlyIfAllowed(
        device: ProblemReport.Device,
        url: String,
        diagnostics: ProblemReport.Diagnostics = ProblemReport.Diagnostics(),
    ) {
        if (!alwaysSend) return
        val crash = pending() ?: return
        val sent = ProblemReport.send(
            ProblemReport(kind = ProblemReport.Kind.CRASH, device = device, crash = crash, diagnostics = diagnostics),
            url,
        )
        // A failed send leaves the file in place, so the crash is tried again on the next call.
        if (sent) clear()
    }
}
