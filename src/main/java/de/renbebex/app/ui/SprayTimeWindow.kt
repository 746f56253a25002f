/*
 * A named hour span within a day. For a span from 6 to 10, contains matches hours 6 through 9.
 */
package de.renbebex.app.ui

internal data class SprayTimeWindow(
    val label: String,
    val startHour: Int,
    val endHour: Int
) {
    // End hour is exclusive.
    fun contains(hour: Int): Boolean = startHour <= hour && hour < endHour
}
