/*
 * Screen state: two optional sensor readings, refresh and cache flags, and an optional error text.
 */
package de.renbebex.app.ui

import de.renbebex.app.data.DustReading

data class DustUiState(
    val sensor1: DustReading? = null,
    val sensor2: DustReading? = null,
    val isRefreshing: Boolean = false,
    val isFromCache: Boolean = false,
    val errorMessage: String? = null
) {
    val hasData: Boolean
        get() = sensor1 != null || sensor2 != null
}
