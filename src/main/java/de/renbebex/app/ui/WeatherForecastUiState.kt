/*
 * Holds the state of the forecast screen: the forecast, refresh and cache flags, and optional
 * error text.
 */
package de.renbebex.app.ui

import de.renbebex.app.data.WeatherForecast

data class WeatherForecastUiState(
    val forecast: WeatherForecast? = null,
    val isRefreshing: Boolean = false,
    val isFromCache: Boolean = false,
    val errorMessage: String? = null,
)
