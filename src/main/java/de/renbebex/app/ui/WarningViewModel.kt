/*
 * Loads DWD warnings through the repository on the IO dispatcher and publishes them as one
 * WarningUiState stream. refresh and refreshManual differ only in the forceRefresh flag passed to
 * load. Only results that did not come from the cache are passed to the notifier.
 */
package de.renbebex.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.renbebex.app.data.DwdWarning
import de.renbebex.app.data.DwdWarningRepository
import de.renbebex.app.data.WeatherWarningNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class WarningViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DwdWarningRepository(application.applicationContext)
    private val notifier = WeatherWarningNotifier(application.applicationContext)
    private val _uiState = MutableStateFlow(WarningUiState())
    val uiState: StateFlow<WarningUiState> = _uiState.asStateFlow()

    fun refresh() {
        refreshInternal(forceRefresh = false)
    }

    fun refreshManual() {
        refreshInternal(forceRefresh = true)
    }

    private fun refreshInternal(forceRefresh: Boolean) {
        // Returns without launching while a previous load is still marked as refreshing; the flag
        // is set inside the coroutine and cleared in both outcome branches.
        if (_uiState.value.isRefreshing) return
        viewModelScope.launch {
            _uiState.update { state -> state.copy(isRefreshing = true, errorMessage = null) }
            // Any exception from load goes to onFailure, which keeps the earlier warnings. On
            // success, expired warnings are dropped and the rest are ordered by highest priority,
            // with ties going to the earliest start.
            runCatching {
                withContext(Dispatchers.IO) { repository.load(forceRefresh) }
            }.onSuccess { snapshot ->
                val warnings = snapshot.feed.warnings
                    .filter { it.isNotExpired() }
                    .sortedWith(compareByDescending<DwdWarning> { it.priority }.thenBy { it.start })
                // Cached snapshots are never passed to notifier.update.
                if (!snapshot.isFromCache) {
                    notifier.update(warnings)
                }
                // A new state rather than a copy, so every field is replaced. The repository
                // message takes precedence; otherwise a cached snapshot shows the offline notice,
                // and fresh data clears the error.
                _uiState.value = WarningUiState(
                    warnings = warnings,
                    generatedAt = snapshot.feed.generatedAt,
                    copyright = snapshot.feed.copyright,
                    isRefreshing = false,
                    isFromCache = snapshot.isFromCache,
                    hasLoaded = true,
                    errorMessage = snapshot.message ?: if (snapshot.isFromCache) "Keine Verbindung. Gespeicherter Warnungsstand." else null,
                )
            }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        isRefreshing = false,
                        hasLoaded = true,
                        errorMessage = error.message ?: "Wetterwarnungen konnten nicht geladen werden.",
                    )
                }
            }
        }
    }
}
