/*
 * Snapshot of the sun and moon screen: loaded data, refresh progress, cache origin and error text.
 */
package de.renbebex.app.ui

import de.renbebex.app.data.SunMoonData

data class SunMoonDataUiState(
    val data: SunMoonData? = null,
    val isRefreshing: Boolean = false,
    val isFromCache: Boolean = false,
    val errorMessage: String? = null
)
