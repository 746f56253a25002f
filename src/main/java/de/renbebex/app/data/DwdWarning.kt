/*
 * Describes one weather warning and derives display text from its raw fields. Start and end are
 * epoch milliseconds, shown in Berlin local time. Description and instruction text is tidied.
 * Duration, region with altitude range, and a sorting priority are built in getters without
 * backing fields, so each is recomputed on every access.
 */
package de.renbebex.app.data

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

data class DwdWarning(
    val state: String,
    val type: Int,
    val level: Int,
    val start: Long,
    val end: Long,
    val regionName: String,
    val description: String,
    val event: String,
    val headline: String,
    val instruction: String,
    val altitudeStart: Int?,
    val altitudeEnd: Int?,
    val isPreliminary: Boolean
) {
    val formattedStart: String
        get() = formatTimestamp(start)

    val formattedEnd: String
        get() = formatTimestamp(end)

    val formattedDescription: String
        get() = description.trim()
            .replace(Regex("[ \\t]+\\n"), "\n")
            .replace(Regex("\\n{3,}"), "\n\n")

    val formattedInstruction: String
        get() = instruction.trim()
            .replace(Regex("[ \\t]+\\n"), "\n")
            .replace(Regex("\\n{3,}"), "\n\n")

    val durationText: String
        get() {
            // If end is before start, the span counts as zero and gives "0 Min."; 90 minutes gives
            // "1 Std. 30 Min.".
            val duration = Duration.ofMillis((end - start).coerceAtLeast(0))
            val hours = duration.toHours()
            val minutes = duration.minusHours(hours).toMinutes()

            return when {
                hours > 0 && minutes > 0 -> "$hours Std. $minutes Min."
                hours > 0 -> "$hours Std."
                else -> "$minutes Min."
            }
        }

    val regionAndAltitude: String
        get() {
            val region = "$regionName ($state)"
            // Either altitude bound alone still yields a phrase; with neither, only the region and
            // state are returned.
            val altitude = when {
                altitudeStart != null && altitudeEnd != null -> "von $altitudeStart bis $altitudeEnd m"
                altitudeStart != null -> "ab einer Höhe von $altitudeStart m"
                altitudeEnd != null -> "bis zu einer Höhe von $altitudeEnd m"
                else -> null
            }

            return if (altitude == null) {
                region
            } else {
                "$region, $altitude"
            }
        }

    // Maps the warning level to a display priority.
    val priority: Int
        get() = when (level) {
            // Levels 51 and 50 share priorities with 3 and 1; any unlisted level falls to 1.
            4 -> 6
            3, 51 -> 5
            2 -> 3
            1, 50 -> 2
            else -> 1
        }

    /**
     * The comparison is strict, so a warning whose end equals now counts as expired.
     */
    fun isNotExpired(now: Long = System.currentTimeMillis()): Boolean = end > now

    private fun formatTimestamp(timestamp: Long): String =
        Instant.ofEpochMilli(timestamp)
            .atZone(BERLIN_TIME_ZONE)
            .format(DATE_TIME_FORMAT)

    private companion object {
        val BERLIN_TIME_ZONE: ZoneId = ZoneId.of("Europe/Berlin")
        val DATE_TIME_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("dd.MM.yyyy · HH:mm:ss")
    }
}
