/*
 * Stores a failure count and a next-attempt timestamp in SharedPreferences, under keys scoped by
 * prefix, so that automatic server requests pause after repeated errors. recordFailure raises the
 * count and schedules the next attempt using delayMillisFor. recordSuccess removes both keys.
 * currentState and shouldSkipAutomatic read the keys back as a ServerBackoffState. cachedMessage
 * builds the text shown alongside cached data.
 */
package de.renbebex.app.data

import android.content.SharedPreferences

/**
 * Schonmodus fuer Serverfehler.
 */
internal class ServerBackoff(
    private val preferences: SharedPreferences,
    private val prefix: String,
) {
    fun currentState(): ServerBackoffState =
        ServerBackoffState(
            failureCount = preferences.getInt("$prefix.failure_count", 0),
            nextAttemptAtMillis = preferences.getLong("$prefix.next_attempt_at", 0L),
        )

    /**
     * Returns true only while the stored next-attempt time lies after now, so a cleared or zero
     * timestamp never blocks.
     */
    fun shouldSkipAutomatic(now: Long = System.currentTimeMillis()): Boolean = currentState().isActive(now)

    fun recordSuccess() {
        preferences.edit()
            .remove("$prefix.failure_count")
            .remove("$prefix.next_attempt_at")
            .apply()
    }

    fun recordFailure(now: Long = System.currentTimeMillis()): ServerBackoffState {
        // Reads the stored count each time, so failures accumulate across instances that share
        // these preferences and this prefix.
        val failureCount = preferences.getInt("$prefix.failure_count", 0) + 1
        val delay = delayMillisFor(failureCount)
        // Storing 0 for a zero delay keeps isActive false. For example, a third failure stores now
        // plus 300000 ms.
        val nextAttemptAt = if (delay > 0L) now + delay else 0L
        preferences.edit()
            .putInt("$prefix.failure_count", failureCount)
            .putLong("$prefix.next_attempt_at", nextAttemptAt)
            .apply()
        return ServerBackoffState(failureCount, nextAttemptAt)
    }

    companion object {
        fun delayMillisFor(failureCount: Int): Long =
            when {
                failureCount < 3 -> 0L
                failureCount == 3 -> 5 * 60 * 1000L
                failureCount == 4 -> 15 * 60 * 1000L
                failureCount == 5 -> 30 * 60 * 1000L
                else -> 60 * 60 * 1000L
            }

        fun cachedMessage(
            cacheText: String,
            state: ServerBackoffState? = null,
        ): String {
            // A state whose time has already passed falls back to the plain no-connection text.
            val activeBackoff = state?.takeIf { it.isActive() }
            return if (activeBackoff != null) {
                "Server-Schonmodus aktiv. $cacheText. Nächster automatischer Versuch in ca. " +
                    "${activeBackoff.remainingText()} Manuelles Aktualisieren ist weiter möglich."
            } else {
                "Keine Verbindung. $cacheText."
            }
        }
    }
}
