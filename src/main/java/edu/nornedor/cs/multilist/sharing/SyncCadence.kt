/*
 * Times automatic sync attempts from the last interaction and the last attempt. After an attempt,
 * the wait equals the idle time, kept within MIN_INTERVAL and MAX_INTERVAL; an interaction can
 * only shorten it.
 */
package edu.nornedor.cs.multilist.sharing

/** The bounded delay schedule for automatic shared-list reconciliation. */
class SyncCadence {
    private var lastInteraction = 0L
    private var nextAttempt = 0L
    /**
     * Starting at -MIN_INTERVAL keeps nextAttempt at 0 on the first interaction, so delay returns
     * 0 at once.
     */
    private var lastAttempt = -MIN_INTERVAL

    /** Record a local list action and bring the next attempt forward to the minimum interval. */
    fun interacted(now: Long) {
        lastInteraction = now
        nextAttempt = minOf(nextAttempt, lastAttempt + MIN_INTERVAL)
    }

    fun attempted(now: Long) {
        lastAttempt = now
        // For an attempt at 100_000 with the last interaction at 40_000, the wait is 60_000; an
        // idle time of 1_000 gives 5_000.
        val idleInterval = (now - lastInteraction).coerceAtLeast(MIN_INTERVAL)
        nextAttempt = now + idleInterval.coerceAtMost(MAX_INTERVAL)
    }

    fun delay(now: Long): Long = (nextAttempt - now).coerceAtLeast(0)

    private companion object {
        const val MIN_INTERVAL = 5_000L
        const val MAX_INTERVAL = 300_000L
    }
}
