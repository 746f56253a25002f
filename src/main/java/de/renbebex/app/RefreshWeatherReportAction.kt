/*
 * Wraps the weather report view model's manual refresh as a no-argument callback.
 */
package de.renbebex.app

import de.renbebex.app.ui.WeatherReportViewModel

fun refreshWeatherReportAction(viewModel: WeatherReportViewModel): () -> Unit = {
    viewModel.refreshManual()
}
