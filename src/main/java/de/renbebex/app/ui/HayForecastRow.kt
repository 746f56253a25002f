package de.renbebex.app.ui

/**
 * Groups a day's slots under one label; private, so visible only in this file.
 */
private data class HayForecastRow(
    val dayLabel: String,
    val slots: List<HayForecastSlot>,
)
