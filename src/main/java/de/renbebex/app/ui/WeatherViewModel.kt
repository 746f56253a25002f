/*
 * Loads weather through WeatherRepository on the IO dispatcher and publishes the outcome as
 * WeatherUiState. refresh passes force=false and refreshManual passes force=true, and both share
 * one guard. A success replaces the whole state, while a failure keeps the previous reading and
 * only sets an error.
 */
package de.renbebex.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.renbebex.app.data.WeatherRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class WeatherViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WeatherRepository(application.applicationContext)
    private val _uiState = MutableStateFlow(WeatherUiState())
    val uiState: StateFlow<WeatherUiState> = _uiState.asStateFlow()

    fun refresh() {
        refreshInternal(force = false)
    }

    fun refreshManual() {
        refreshInternal(force = true)
    }

    private fun refreshInternal(force: Boolean) {
        // Overlapping calls are dropped, not queued, even a manual one with force=true.
        if (_uiState.value.isRefreshing) {
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isRefreshing = true,
                    errorMessage = null,
                )
            }
            // Any exception from load goes to onFailure. On success, a repository message wins;
            // otherwise a cached result gets a fixed offline notice.
            runCatching { withContext(Dispatchers.IO) { repository.load(force) } }
                .onSuccess { result ->
                    _uiState.value = WeatherUiState(
                        reading = result.reading,
                        isRefreshing = false,
                        isFromCache = result.isFromCache,
                        errorMessage = result.message
                            ?: if (result.isFromCache) "Keine Verbindung. Letzter gespeicherter Stand." else null,
                    )
                }
                .onFailure { error ->
                    _uiState.update {
                        // The old reading and isFromCache are kept, so earlier data stays visible
                        // beside the error text.
                        it.copy(
                            isRefreshing = false,
                            errorMessage = error.message ?: "Wetterdaten konnten nicht geladen werden.",
                        )
                    }
                }
        }
    }
}
