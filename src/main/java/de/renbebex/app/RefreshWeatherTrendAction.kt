/*
 * Wraps the weather trend view model's manual refresh as a no-argument callback.
 */
package de.renbebex.app

import de.renbebex.app.ui.WeatherTrendViewModel

fun refreshWeatherTrendAction(viewModel: WeatherTrendViewModel): () -> Unit = {
    viewModel.refreshManual()
}
