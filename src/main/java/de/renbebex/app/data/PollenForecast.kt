/*
 * Holds a pollen forecast for one region and part region, with per-day values.
 */
package de.renbebex.app.data

data class PollenForecast(
    val lastUpdate: String,
    val nextUpdate: String,
    val regionName: String,
    val partRegionName: String,
    val days: List<PollenForecastDay>,
)
