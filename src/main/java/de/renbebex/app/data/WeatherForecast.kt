/*
 * Holds the forecast days together with a nullable generation timestamp.
 */
package de.renbebex.app.data

data class WeatherForecast(
    val generatedAt: String?,
    val days: List<WeatherForecastDay>,
)
