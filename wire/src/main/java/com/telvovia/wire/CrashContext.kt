/*
 * Holds the current screen name, a short trail of recent screens and a launch-relative uptime for
 * attaching to crash reports. The screen setter feeds the trail, and crumbs() copies it under the
 * same lock.
 */
package com.telvovia.wire

/**
 * Where the person is when you crash — three coarse signals, nothing about
 * the person: a screen *name* (no ids, no payload), the last few screens visited
 * before the crash, and seconds since launch (a counter, not a clock time). The set
 * of names is fixed here, so an opaque or identifying value can't be stored.
 */
object CrashContext {
    /** The only names the app may ever set. */
    val SCREENS: Set<String> = setOf(
        "first-run", "diffs", "goals", "history", "settings",
        "log-a-diff", "plan-a-spend", "diff-detail", "goal-view",
        "share", "upgrade", "sign-in", "other",
    )

    private val startNanos = System.nanoTime()

    /**
     * Volatile so an uncaught-exception handler on another thread reads the latest name.
     */
    @Volatile
    var screen: String = ""
        set(value) {
            // Unknown names, including "", are stored as "other".
            val name = if (value in SCREENS) value else "other"
            // Only distinct transitions make a breadcrumb.
            if (name != field) synchronized(trail) {
                trail.addLast(name)
                // Setting "diffs" twice adds one crumb. Past five, the oldest is dropped.
                while (trail.size > MAX_CRUMBS) trail.removeFirst()
            }
            field = name
        }

    private const val MAX_CRUMBS = 5

    private val trail = ArrayDeque<String>()

    /** Last screens visited (oldest first, current last), repeated screens not stored twice in a row. */
    fun crumbs(): List<String> = synchronized(trail) { trail.toList() }

    /**
     * Whole seconds, truncated: 2.9 s since the object was first initialised reads as 2.
     */
    fun uptimeSeconds(): Long = (System.nanoTime() - startNanos) / 1_000_000_000
}
