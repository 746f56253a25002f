/*
 * Immutable screen state for the weather report, with refresh, cache and first-load flags and an
 * optional error.
 */
package de.renbebex.app.ui

import de.renbebex.app.data.WeatherReport

data class WeatherReportUiState(
    val report: WeatherReport? = null,
    val isRefreshing: Boolean = false,
    val isFromCache: Boolean = false,
    val hasLoaded: Boolean = false,
    val errorMessage: String? = null,
)
