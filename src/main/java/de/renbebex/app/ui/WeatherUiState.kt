/*
 * Weather screen state; reading is null until a load succeeds, and a null errorMessage means no
 * message.
 */
package de.renbebex.app.ui

import de.renbebex.app.data.WeatherReading

data class WeatherUiState(
    val reading: WeatherReading? = null,
    val isRefreshing: Boolean = false,
    val isFromCache: Boolean = false,
    val errorMessage: String? = null,
)
