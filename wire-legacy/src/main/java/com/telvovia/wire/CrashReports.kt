package com.telvovia.wire

import java.io.File

/**
 * On-device storage for problem reports, holding only two things in
 * [directory]:
 *  - A single crash report saved between the app crashing and a later launch.
 *  - The "always send crash reports" choice.
 */
class CrashReports(private val directory: File) {
    private val pendingFile get() = File(directory, "pending-crash.json")
    private val alwaysFile get() = File(directory, "always-send-crash-reports")

    /** Registers a default uncaught-exception handler that saves a [Crash] for
     *  the next launch, then defers to the previously installed handler, or
     *  prints the trace if there was none. */
    fun install() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { record(Crash.from(error)) }
            // The crash is saved first because the previous handler may end the process.
            previous?.uncaughtException(thread, error) ?: error.printStackTrace()
        }
    }

    fun record(crash: Crash) {
        directory.mkdirs()
        // Overwrites the file, so only the most recent crash is kept.
        pendingFile.writeText(crash.toJsonObject().toString())
    }

    /**
     * A missing or unreadable file, or undecodable JSON, reads as no pending crash.
     */
    fun pending(): Crash? = runCatching { pendingFile.readText() }.getOrNull()?.let(Crash::fromJson)

    fun clear() {
        pendingFile.delete()
    }

    /** Whether the user has opted into sending crash reports without being asked
     *  again. */
    var alwaysSend: Boolean
        get() = alwaysFile.isFile
        set(value) {
            if (value) {
                directory.mkdirs()
                // Only the file's presence matters, so its contents are left empty.
                alwaysFile.writeText("")
            } else {
                alwaysFile.delete()
            }
        }

    /**
     * If always-send is on and a crash is pending, uploads it without asking
     * and clears it only once the send succeeds; otherwise it is kept for a
     * later try.
     */
    fun sendSilentlyIfAllowed(device: ProblemReport.Device, url: String) {
        if (!alwaysSend) return
        val pending = pending() ?: return
        val sent = ProblemReport.send(
            ProblemReport(
                kind = ProblemReport.Kind.CRASH,
                device = device,
                crash = pending,
            ),
            url,
        )
        // A failed send leaves the report pending for the next launch.
        if (sent) clear()
    }
}
