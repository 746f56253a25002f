/*
 * Loads the weather report through the repository and exposes it as a read-only StateFlow of
 * WeatherReportUiState, following the same refresh cycle as the forecast screen. A manual refresh
 * passes forceRefresh = true to repository.load, while a plain refresh passes false. hasLoaded
 * stays false until the first attempt finishes, and both success and failure set it to true.
 */
package de.renbebex.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.renbebex.app.data.WeatherReportRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeatherReportViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val repository = WeatherReportRepository(application.applicationContext)
    private val _uiState = MutableStateFlow(WeatherReportUiState())
    val uiState: StateFlow<WeatherReportUiState> = _uiState.asStateFlow()

    fun refresh() = refreshInternal(forceRefresh = false)

    fun refreshManual() = refreshInternal(forceRefresh = true)

    private fun refreshInternal(forceRefresh: Boolean) {
        // Returns early while the current state shows a load already running, so overlapping
        // refreshes are not launched from that state.
        if (_uiState.value.isRefreshing) return
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }
            runCatching {
                // The repository call runs on the IO dispatcher. runCatching turns any exception
                // it throws into the failure branch instead of cancelling the coroutine.
                withContext(Dispatchers.IO) { repository.load(forceRefresh) }
            }.onSuccess { snapshot ->
                _uiState.value = WeatherReportUiState(
                    report = snapshot.report,
                    isRefreshing = false,
                    isFromCache = snapshot.isFromCache,
                    hasLoaded = true,
                    errorMessage = snapshot.message ?: snapshot.isFromCache.takeIf { it }
                        ?.let { "Keine Verbindung. Gespeicherter Wetterbericht." },
                )
            }.onFailure { error ->
                _uiState.update {
                    // Failure keeps the previously shown report but still sets hasLoaded. A first
                    // failed attempt therefore yields hasLoaded = true with a null report and an
                    // error text.
                    it.copy(
                        isRefreshing = false,
                        hasLoaded = true,
                        errorMessage = error.message ?: "Der Wetterbericht konnte nicht geladen werden.",
                    )
                }
            }
        }
    }
}
