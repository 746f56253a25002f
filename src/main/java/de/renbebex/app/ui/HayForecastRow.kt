package de.renbebex.app.ui

/**
 * Groups a day's slots under one label.
 */
internal data class HayForecastRow(
    val dayLabel: String,
    val slots: List<HayForecastSlot>,
)
