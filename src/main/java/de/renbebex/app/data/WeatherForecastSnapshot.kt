/*
 * Holds a parsed forecast, whether it came from cache, and an optional notice.
 */
package de.renbebex.app.data

data class WeatherForecastSnapshot(
    val forecast: WeatherForecast,
    val isFromCache: Boolean,
    val message: String? = null
)
