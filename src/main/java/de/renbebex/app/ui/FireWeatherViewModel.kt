/*
 * Loads fire-danger data through the repository and publishes it as one observable UI state.
 * refresh and refreshManual both go through refreshInternal and differ only in the forceRefresh
 * flag passed to repository.load. Each load runs in viewModelScope and calls the repository on the
 * IO dispatcher. The result then replaces the state flow, or patches it on failure.
 */
package de.renbebex.app.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import de.renbebex.app.data.FireWeatherDataRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FireWeatherViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = FireWeatherDataRepository(application.applicationContext)

    private val _uiState = MutableStateFlow(FireWeatherUiState())
    val uiState: StateFlow<FireWeatherUiState> = _uiState.asStateFlow()

    fun refresh() {
        refreshInternal(forceRefresh = false)
    }

    fun refreshManual() {
        refreshInternal(forceRefresh = true)
    }

    private fun refreshInternal(forceRefresh: Boolean) {
        // Returns early while an earlier load has marked the state as refreshing.
        if (uiState.value.isRefreshing) return

        viewModelScope.launch {
            // Sets the flag and clears any old error before the load starts.
            _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }

            runCatching {
                withContext(Dispatchers.IO) {
                    repository.load(forceRefresh)
                }
            }.onSuccess { snapshot ->
                _uiState.value = FireWeatherUiState(
                    data = snapshot.data,
                    isRefreshing = false,
                    isFromCache = snapshot.isFromCache,
                    errorMessage = snapshot.message
                        ?: if (snapshot.isFromCache) {
                            "Keine Verbindung. Gespeicherte Feuerwetterdaten."
                        } else {
                            null
                        },
                )
            }.onFailure { error ->
                _uiState.update {
                    // On failure the previous data is kept, and only the flag and error text
                    // change; the fixed text is used when the exception has no message.
                    it.copy(
                        isRefreshing = false,
                        errorMessage = error.message
                            ?: "Feuerwetterdaten konnten nicht geladen werden.",
                    )
                }
            }
        }
    }
}
