/*
 * Wraps refreshRadar in a callable object that holds the optional weather callback, the refreshing
 * flag and the token state.
 */
package de.renbebex.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class RadarScreenRefresh1(
    private val onRefreshWeather: (() -> Unit)?,
    private val isRefreshing: MutableState<Boolean>,
    private val refreshToken: MutableLongState
) : () -> Unit {
    override fun invoke() {
        refreshRadar(onRefreshWeather, isRefreshing, refreshToken)
    }
}
