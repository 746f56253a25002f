/*
 * Models a rise, zenith and set arc and turns a clock time into a position along it and a
 * countdown text. The position and countdown checks share minute-of-day arithmetic: an end at or
 * before the start moves into the next day, so arcs that cross midnight still work.
 */
package de.renbebex.app.ui

import java.time.LocalTime
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal data class AstronomicalTimeline(
    val title: String,
    val icon: TimelineIcon,
    val riseLabel: String,
    val riseTime: LocalTime,
    val zenithLabel: String,
    val zenithTime: LocalTime,
    val setLabel: String,
    val setTime: LocalTime,
) {
    fun currentFraction(now: LocalTime = LocalTime.now()): Float {
        return when {
            // Example: rise 06:00 (360), set 18:00 (1080), now 12:00 (720) gives 360/720 = 0.5.
            isBetween(riseTime, setTime, now) -> fractionBetween(riseTime, setTime, now).coerceIn(0f, 1f)
            // A same-day arc before rise reads 0; after set, or in an overnight arc's daytime gap,
            // it reads 1.
            minuteOfDay(setTime) > minuteOfDay(riseTime) && now.isBefore(riseTime) -> 0f
            else -> 1f
        }
    }

    fun zenithFraction(): Float = fractionBetween(riseTime, setTime, zenithTime).coerceIn(0f, 1f)

    fun remainingText(now: LocalTime = LocalTime.now()): String {
        // Inside the arc the countdown targets the set, otherwise the next rise.
        val nextTarget = if (isBetween(riseTime, setTime, now)) {
            setLabel to setTime
        } else {
            riseLabel to riseTime
        }

        return "${nextTarget.first} in: ${positiveDuration(now, nextTarget.second).toShortGermanText()}"
    }

    private fun fractionBetween(start: LocalTime, end: LocalTime, value: LocalTime): Float {
        val startMinute = minuteOfDay(start)
        var endMinute = minuteOfDay(end)
        var valueMinute = minuteOfDay(value)
        // Times before the start are shifted into the following day.
        if (endMinute <= startMinute) endMinute += MINUTES_PER_DAY
        // Example: start 22:00 (1320), end 02:00 (120 becomes 1560), value 01:00 (60 becomes 1500)
        // gives 180/240 = 0.75.
        if (valueMinute < startMinute) valueMinute += MINUTES_PER_DAY

        val total = (endMinute - startMinute).coerceAtLeast(1)
        return (valueMinute - startMinute) / total.toFloat()
    }

    private fun isBetween(start: LocalTime, end: LocalTime, value: LocalTime): Boolean {
        val startMinute = minuteOfDay(start)
        var endMinute = minuteOfDay(end)
        var valueMinute = minuteOfDay(value)
        // Times before the start are shifted into the following day.
        if (endMinute <= startMinute) endMinute += MINUTES_PER_DAY
        if (valueMinute < startMinute) valueMinute += MINUTES_PER_DAY
        // Both ends are inclusive, so exactly rise or set counts as inside.
        return valueMinute in startMinute..endMinute
    }
}
