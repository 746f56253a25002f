/*
 * Runs a timed trend refresh with no data load. Each accepted request stamps a new refreshToken
 * and raises isRefreshing, then clears the flag after 800 ms. State is exposed read-only through
 * uiState.
 */
package de.renbebex.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WeatherTrendViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(WeatherTrendUiState())
    val uiState: StateFlow<WeatherTrendUiState> = _uiState.asStateFlow()

    fun refresh() {
        refreshInternal()
    }

    fun refreshManual() {
        refreshInternal()
    }

    private fun refreshInternal() {
        // Calls are ignored while a refresh is in flight, so the token changes once per cycle.
        if (_uiState.value.isRefreshing) {
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isRefreshing = true,
                    refreshToken = System.currentTimeMillis(),
                )
            }
            // isRefreshing stays true for these 800 ms before being cleared.
            delay(800)
            _uiState.update { it.copy(isRefreshing = false) }
        }
    }
}
