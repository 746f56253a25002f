/*
 * Wraps the weather view model's manual refresh as a no-argument callback.
 */
package de.renbebex.app

import de.renbebex.app.ui.WeatherViewModel

fun refreshWeatherAction(viewModel: WeatherViewModel): () -> Unit = {
    viewModel.refreshManual()
}
