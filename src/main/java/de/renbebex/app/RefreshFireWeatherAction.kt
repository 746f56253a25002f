/*
 * Wraps the fire-weather view model's manual refresh as a no-argument callback.
 */
package de.renbebex.app

import de.renbebex.app.ui.FireWeatherViewModel

fun refreshFireWeatherAction(viewModel: FireWeatherViewModel): () -> Unit = {
    viewModel.refreshManual()
}
