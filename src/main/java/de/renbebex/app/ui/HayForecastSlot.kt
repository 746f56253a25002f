/*
 * Immutable value pairing one day's spray time window with its hay forecast level and texts.
 */
package de.renbebex.app.ui

internal data class HayForecastSlot(
    val dayLabel: String,
    val window: SprayTimeWindow,
    val level: HayForecastLevel,
    val summary: String,
    val details: String,
)
