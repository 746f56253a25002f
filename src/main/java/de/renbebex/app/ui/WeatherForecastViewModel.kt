/*
 * Loads a weather forecast through the repository and publishes the outcome as a read-only
 * StateFlow of WeatherForecastUiState. refresh and refreshManual share refreshInternal and differ
 * only in the forceRefresh flag passed to repository.load. Each run marks the state as refreshing
 * and clears the old error, then loads on the IO dispatcher. It then either replaces the whole
 * state with the loaded snapshot or, if an exception is thrown, keeps the previous state and
 * records an error text.
 */
package de.renbebex.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.renbebex.app.data.WeatherForecastRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeatherForecastViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val repository = WeatherForecastRepository(application.applicationContext)
    private val _uiState = MutableStateFlow(WeatherForecastUiState())
    val uiState: StateFlow<WeatherForecastUiState> = _uiState.asStateFlow()

    fun refresh() = refreshInternal(forceRefresh = false)

    fun refreshManual() = refreshInternal(forceRefresh = true)

    private fun refreshInternal(forceRefresh: Boolean) {
        // Ignores the call while the current state already reports a load in progress.
        if (_uiState.value.isRefreshing) return
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }
            runCatching {
                // On success the error text is snapshot.message when present. Otherwise a cached
                // snapshot gets a fixed offline notice and a fresh one gets null.
                withContext(Dispatchers.IO) { repository.load(forceRefresh) }
            }.onSuccess { snapshot ->
                _uiState.value = WeatherForecastUiState(
                    forecast = snapshot.forecast,
                    isRefreshing = false,
                    isFromCache = snapshot.isFromCache,
                    errorMessage = snapshot.message ?: snapshot.isFromCache.takeIf { it }
                        ?.let { "Keine Verbindung. Gespeicherte Vorhersage." },
                )
            }.onFailure { error ->
                _uiState.update {
                    // Copying keeps the last forecast and its cache flag visible after a failed
                    // load. The fallback text is used only when the exception has no message.
                    it.copy(
                        isRefreshing = false,
                        errorMessage = error.message ?: "Vorhersage konnte nicht geladen werden.",
                    )
                }
            }
        }
    }
}
