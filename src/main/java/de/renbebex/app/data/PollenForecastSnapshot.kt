/*
 * Pairs a parsed forecast with its cache origin and an optional notice.
 */
package de.renbebex.app.data

data class PollenForecastSnapshot(
    val forecast: PollenForecast,
    val isFromCache: Boolean,
    val message: String? = null
)
