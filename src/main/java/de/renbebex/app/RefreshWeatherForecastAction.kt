/*
 * Wraps the weather forecast view model's manual refresh as a no-argument callback.
 */
package de.renbebex.app

import de.renbebex.app.ui.WeatherForecastViewModel

fun refreshWeatherForecastAction(viewModel: WeatherForecastViewModel): () -> Unit = {
    viewModel.refreshManual()
}
