/*
 * Checks that the installed handler turns an uncaught exception on another thread into a pending
 * crash with scrubbed text, the current screen and recent screens, and that reading a stored crash
 * drops screen names it does not know.
 */
package com.telvovia.wire

import java.io.File
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class CrashCaptureTest {
    @Test
    fun `an uncaught exception leaves a pending crash with its context`(@TempDir dir: File) {
        val reports = CrashReports(dir)
        // The default handler is JVM-wide, so it is saved here and put back in finally to keep
        // other tests unaffected.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            reports.install()
            for (name in listOf("diffs", "diffs", "goals", "user-42", "history", "settings", "share")) CrashContext.screen = name
            val thread = Thread { throw IllegalStateException("user \"u7\" took 15ms", IOException("disk 3 full")) }
            thread.start()
            thread.join()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        val crash = reports.pending()!!
        assertEquals("java.lang.IllegalStateException", crash.type)
        // Quoted text is expected as … and each digit as #, so "u7" and 15 become "…" and ##.
        assertEquals("user \"…\" took ##ms", crash.message)
        assertTrue("\nCaused by: java.io.IOException: disk # full\n" in crash.stack, crash.stack)
        assertEquals("share", crash.screen)
        // Of the seven screens set, the expected crumbs are the last five, with user-42 kept as
        // other.
        assertEquals(listOf("goals", "other", "history", "settings", "share"), crash.crumbs)
    }

    @Test
    fun `fromJson keeps only known screens`() {
        val crash = Crash.fromJson("""{"type":"T","message":"m","stack":"s","crumbs":"diffs,user-42,goals"}""")!!
        assertEquals(listOf("diffs", "goals"), crash.crumbs)
    }
}
