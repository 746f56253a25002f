/*
 * Immutable snapshot of the warning screen that WarningViewModel replaces or copies on each
 * refresh; the defaults describe the state before any load.
 */
package de.renbebex.app.ui

import de.renbebex.app.data.DwdWarning

data class WarningUiState(
    val warnings: List<DwdWarning> = emptyList(),
    val generatedAt: Long? = null,
    val copyright: String = "Deutscher Wetterdienst",
    val isRefreshing: Boolean = false,
    val isFromCache: Boolean = false,
    val hasLoaded: Boolean = false,
    val errorMessage: String? = null,
) {
    val hasWarnings: Boolean get() = warnings.isNotEmpty()
}
