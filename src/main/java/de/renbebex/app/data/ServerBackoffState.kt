/*
 * Snapshot of the backoff counters. It can check whether the pause is still running and format the
 * remaining time as German minutes and hours.
 */
package de.renbebex.app.data

internal data class ServerBackoffState(
    val failureCount: Int,
    val nextAttemptAtMillis: Long,
) {
    fun isActive(now: Long = System.currentTimeMillis()): Boolean = nextAttemptAtMillis > now

    fun remainingText(now: Long = System.currentTimeMillis()): String {
        val remainingMillis = (nextAttemptAtMillis - now).coerceAtLeast(0L)
        // Rounds up to whole minutes, with a minimum of one: 61000 ms gives "2 Min.", and 3600000
        // ms gives "1 Std.".
        val remainingMinutes = ((remainingMillis + 59_999L) / 60_000L).coerceAtLeast(1L)
        return if (remainingMinutes < 60L) {
            "$remainingMinutes Min."
        } else {
            val hours = remainingMinutes / 60L
            val minutes = remainingMinutes % 60L
            if (minutes == 0L) "$hours Std." else "$hours Std. $minutes Min."
        }
    }
}
