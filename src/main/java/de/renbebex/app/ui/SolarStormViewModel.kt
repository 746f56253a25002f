/*
 * Loads solar storm data from the repository on the IO dispatcher and exposes the result as a
 * read-only StateFlow of SolarStormUiState. Both public refresh functions call one private
 * routine, which passes a manual flag through to the repository's load. Success replaces the whole
 * state, while failure keeps the earlier data and only sets an error.
 */
package de.renbebex.app.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import de.renbebex.app.data.SolarStormDataRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SolarStormViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SolarStormDataRepository(application.applicationContext)
    private val _uiState = MutableStateFlow(SolarStormUiState())
    val uiState: StateFlow<SolarStormUiState> = _uiState.asStateFlow()

    fun refresh() = refreshInternal(false)
    fun refreshManual() = refreshInternal(true)

    private fun refreshInternal(manual: Boolean) {
        // Ignores calls while a load is already running, so refreshes do not overlap.
        if (_uiState.value.isRefreshing) return
        viewModelScope.launch {
            // Clears the previous error before loading but leaves the old data visible.
            _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }
            // Any exception thrown while loading ends up in onFailure. A cached success that has
            // no message of its own gets the default offline notice.
            runCatching { withContext(Dispatchers.IO) { repository.load(manual) } }
                .onSuccess { result ->
                    _uiState.value = SolarStormUiState(
                        data = result.data,
                        isRefreshing = false,
                        isFromCache = result.isFromCache,
                        errorMessage = result.message ?: result.takeIf { it.isFromCache }?.let { "Keine Verbindung. Gespeicherte Sonnensturmdaten." }
                    )
                }
                .onFailure { error -> _uiState.update { it.copy(isRefreshing = false, errorMessage = error.message ?: "Sonnensturmdaten konnten nicht geladen werden.") } }
        }
    }
}
