/*
 * Holds one hour's forecast values, and every measurement field is nullable.
 */
package de.renbebex.app.data

import java.time.ZonedDateTime

/**
 * The last four fields default to null, so callers can build an hour without dew point, radiation,
 * sunshine minutes or a timestamp.
 */
data class WeatherForecastHour(
    val timeLabel: String,
    val icon: WeatherForecastIcon,
    val temperatureMin: Double?,
    val temperatureMax: Double?,
    val precipitationAmount: Double?,
    val precipitationProbability: Double?,
    val windSpeed: Double?,
    val windGust: Double?,
    val cloudCover: Double?,
    val dewPoint: Double? = null,
    val globalRadiationKjPerSquareMeter: Double? = null,
    val sunshineMinutes: Double? = null,
    val validAt: ZonedDateTime? = null
)
