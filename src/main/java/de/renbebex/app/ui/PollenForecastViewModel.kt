/*
 * Loads the pollen forecast through the repository on the IO dispatcher and publishes each outcome
 * as a read-only state stream. Both public calls go through one private method, which differs only
 * in whether the repository is asked to force a refresh. A load already in progress blocks any new
 * one. Success replaces the whole state, while failure keeps the previous forecast and only sets
 * an error text.
 */
package de.renbebex.app.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import de.renbebex.app.data.PollenForecastRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PollenForecastViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val repository = PollenForecastRepository(application.applicationContext)

    private val _uiState = MutableStateFlow(PollenForecastUiState())
    val uiState: StateFlow<PollenForecastUiState> = _uiState.asStateFlow()

    fun refresh() {
        refreshInternal(forceRefresh = false)
    }

    fun refreshManual() {
        refreshInternal(forceRefresh = true)
    }

    private fun refreshInternal(forceRefresh: Boolean) {
        // A second call made while a load runs is dropped, not queued.
        if (_uiState.value.isRefreshing) return

        viewModelScope.launch {
            // Clears the earlier error so that an old message is not shown during the new attempt.
            _uiState.update { current ->
                current.copy(
                    isRefreshing = true,
                    errorMessage = null,
                )
            }

            // runCatching sends any exception thrown by the repository to onFailure.
            runCatching {
                withContext(Dispatchers.IO) {
                    repository.load(forceRefresh = forceRefresh)
                }
            }.onSuccess { snapshot ->
                _uiState.value = PollenForecastUiState(
                    forecast = snapshot.forecast,
                    isRefreshing = false,
                    isFromCache = snapshot.isFromCache,
                    errorMessage = snapshot.message
                        ?: if (snapshot.isFromCache) {
                            "Keine Verbindung. Gespeicherter Pollenflug."
                        } else {
                            // A repository message takes priority; for example, isFromCache true
                            // with a null message shows the offline notice.
                            null
                        },
                )
            }.onFailure { throwable ->
                _uiState.update { current ->
                    current.copy(
                        isRefreshing = false,
                        errorMessage = throwable.message
                            ?: "Pollenflug konnte nicht geladen werden.",
                    )
                }
            }
        }
    }
}
