/*
 * One rated time window of a day, with summary and detail text.
 */
package de.renbebex.app.ui

internal data class SprayForecastSlot(
    val dayLabel: String,
    val window: SprayTimeWindow,
    val level: SprayForecastLevel,
    val summary: String,
    val details: String
)
