/*
 * One forecast row of date and time labels with optional kpIndex, source and gScale.
 */
package de.renbebex.app.data

data class SolarStormForecastEntry(
    val dateLabel: String,
    val timeLabel: String,
    val kpIndex: Double? = null,
    val source: String? = null,
    val gScale: String? = null
)
