/*
 * Pairs a reading with its cache origin and an optional message.
 */
package de.renbebex.app.data

data class WeatherSnapshot(
    val reading: WeatherReading,
    val isFromCache: Boolean,
    val message: String? = null
)
