/*
 * Immutable screen state for solar storm data: the loaded payload, a refresh flag, whether the
 * data came from cache, and an error text.
 */
package de.renbebex.app.ui

import de.renbebex.app.data.SolarStormData

data class SolarStormUiState(
    val data: SolarStormData? = null,
    val isRefreshing: Boolean = false,
    val isFromCache: Boolean = false,
    val errorMessage: String? = null
)
