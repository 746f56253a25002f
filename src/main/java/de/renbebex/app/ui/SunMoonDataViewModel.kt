/*
 * Holds sun and moon data for the UI as a read-only state flow and loads it through a repository
 * on the IO dispatcher. Both public entry points share one loader and differ only in the
 * forceRefresh flag passed to the repository.
 */
package de.renbebex.app.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import de.renbebex.app.data.SunMoonDataRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SunMoonDataViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SunMoonDataRepository(application.applicationContext)

    private val _uiState = MutableStateFlow(SunMoonDataUiState())
    val uiState: StateFlow<SunMoonDataUiState> = _uiState.asStateFlow()

    fun refresh() {
        refreshInternal(forceRefresh = false)
    }

    fun refreshManual() {
        refreshInternal(forceRefresh = true)
    }

    private fun refreshInternal(forceRefresh: Boolean) {
        // A call made while a load is running is dropped, not queued.
        if (_uiState.value.isRefreshing) return

        // On success the whole state is rebuilt from the result. The message is the repository's
        // own if it has one, otherwise a fixed offline notice when the data came from cache,
        // otherwise null.
        viewModelScope.launch {
            // Clears the previous error but keeps the old data in place during the load.
            _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }
            runCatching {
                // Any exception thrown by the repository ends up in onFailure below.
                withContext(Dispatchers.IO) { repository.load(forceRefresh = forceRefresh) }
            }
                .onSuccess { loaded ->
                    _uiState.value = SunMoonDataUiState(
                        data = loaded.data,
                        isRefreshing = false,
                        isFromCache = loaded.isFromCache,
                        errorMessage = loaded.message ?: if (loaded.isFromCache) {
                            "Keine Verbindung. Gespeicherte Sonne- und Monddaten."
                        } else {
                            null
                        }
                    )
                }
                .onFailure { error ->
                    _uiState.update {
                        // On failure the earlier data and cache flag stay. Only the refreshing
                        // flag is cleared and an error text is set, with a fixed fallback when the
                        // exception has no message.
                        it.copy(
                            isRefreshing = false,
                            errorMessage = error.message
                                ?: "Sonne- und Monddaten konnten nicht geladen werden."
                        )
                    }
                }
        }
    }
}
