/*
 * Immutable pollen screen state; defaults mean no forecast, idle, uncached and error-free.
 */
package de.renbebex.app.ui

import de.renbebex.app.data.PollenForecast

data class PollenForecastUiState(
    val forecast: PollenForecast? = null,
    val isRefreshing: Boolean = false,
    val isFromCache: Boolean = false,
    val errorMessage: String? = null,
)
