/*
 * Immutable screen state: loaded data, refresh flag, cache origin and optional error text.
 */
package de.renbebex.app.ui

import de.renbebex.app.data.DwdFireDangerData

data class FireWeatherUiState(
    val data: DwdFireDangerData? = null,
    val isRefreshing: Boolean = false,
    val isFromCache: Boolean = false,
    val errorMessage: String? = null,
)
