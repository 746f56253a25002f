/*
 * Loads the weather blog through the repository and publishes each result as one read-only state
 * flow for the UI. Both public refresh calls share one path and differ only in the force flag
 * passed to the repository. The load runs on the IO dispatcher. Success replaces the whole state,
 * while failure keeps the last blog.
 */
package de.renbebex.app.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import de.renbebex.app.data.WeatherBlogRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeatherBlogViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = WeatherBlogRepository(application.applicationContext)

    private val _uiState = MutableStateFlow(WeatherBlogUiState())
    val uiState: StateFlow<WeatherBlogUiState> = _uiState.asStateFlow()

    fun refresh() {
        refreshInternal(forceRefresh = false)
    }

    fun refreshManual() {
        refreshInternal(forceRefresh = true)
    }

    private fun refreshInternal(forceRefresh: Boolean) {
        // Skips the call when the current state already shows a load as running, so a manual
        // refresh is dropped rather than queued.
        if (_uiState.value.isRefreshing) return

        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }
            runCatching {
                withContext(Dispatchers.IO) {
                    repository.load(forceRefresh)
                }
            }.onSuccess { snapshot ->
                _uiState.value = WeatherBlogUiState(
                    blog = snapshot.blog,
                    isRefreshing = false,
                    isFromCache = snapshot.isFromCache,
                    hasLoaded = true,
                    errorMessage = snapshot.message
                        ?: if (snapshot.isFromCache) "Keine Verbindung. Gespeicherter Wetterblog." else null,
                )
            }.onFailure { error ->
                _uiState.update {
                    // Copying the old state keeps a blog that was already shown visible next to
                    // the error.
                    it.copy(
                        isRefreshing = false,
                        hasLoaded = true,
                        errorMessage = error.message ?: "Der Wetterblog konnte nicht geladen werden.",
                    )
                }
            }
        }
    }
}
