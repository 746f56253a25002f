/*
 * Loads readings from DustRepository on the IO dispatcher and exposes them as one StateFlow of
 * DustUiState. Both public refresh calls go through one routine that differs only in the force
 * flag passed to load. A successful load replaces the whole state, while a failure keeps the old
 * readings and sets an error.
 */
package de.renbebex.app.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import de.renbebex.app.data.DustRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DustViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DustRepository(application.applicationContext)

    private val _uiState = MutableStateFlow(DustUiState())
    val uiState: StateFlow<DustUiState> = _uiState.asStateFlow()

    fun refresh() {
        refreshInternal(forceRefresh = false)
    }

    fun refreshManual() {
        refreshInternal(forceRefresh = true)
    }

    private fun refreshInternal(forceRefresh: Boolean) {
        // Drops the request while isRefreshing is still set by an earlier load.
        if (_uiState.value.isRefreshing) {
            return
        }

        viewModelScope.launch {
            // Clears the previous error before loading but keeps the shown readings until the
            // result arrives.
            _uiState.update { it.copy(isRefreshing = true, errorMessage = null) }
            runCatching {
                withContext(Dispatchers.IO) {
                    repository.load(forceRefresh)
                }
            }.onSuccess { snapshot ->
                _uiState.value = DustUiState(
                    sensor1 = snapshot.sensor1?.reading,
                    sensor2 = snapshot.sensor2?.reading,
                    isRefreshing = false,
                    isFromCache = snapshot.isFromCache,
                    errorMessage = snapshot.message
                )
            }.onFailure { throwable ->
                _uiState.update {
                    // Failure keeps the last readings and cache flag, and the fixed German text is
                    // used only when the exception has no message.
                    it.copy(
                        isRefreshing = false,
                        errorMessage = throwable.message
                            ?: "Feinstaubwerte konnten nicht geladen werden."
                    )
                }
            }
        }
    }
}
