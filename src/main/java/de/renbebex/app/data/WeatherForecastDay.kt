/*
 * Holds one day's forecast summary, with every measurement nullable so that missing values can be
 * carried as null.
 */
package de.renbebex.app.data

/**
 * Hourly detail is optional: hours defaults to an empty list, so a day can be built from daily
 * values alone.
 */
data class WeatherForecastDay(
    val dateLabel: String,
    val icon: WeatherForecastIcon,
    val temperatureMin: Double?,
    val temperatureMax: Double?,
    val precipitationAmount: Double?,
    val precipitationProbability: Double?,
    val windSpeed: Double?,
    val windGust: Double?,
    val sunshineHours: Double?,
    val cloudCover: Double?,
    val hours: List<WeatherForecastHour> = emptyList()
)
