/*
 * Trend screen state, with refreshToken defaulting to construction time in epoch milliseconds.
 */
package de.renbebex.app.ui

data class WeatherTrendUiState(
    val refreshToken: Long = System.currentTimeMillis(),
    val isRefreshing: Boolean = false,
)
