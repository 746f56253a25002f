/*
 * Pairs a day label with that day's forecast slots for one display row.
 */
package de.renbebex.app.ui

internal data class SprayForecastRow(
    val dayLabel: String,
    val slots: List<SprayForecastSlot>
)
