/*
 * Wraps the weather blog view model's manual refresh as a no-argument callback.
 */
package de.renbebex.app

import de.renbebex.app.ui.WeatherBlogViewModel

fun refreshWeatherBlogAction(viewModel: WeatherBlogViewModel): () -> Unit = {
    viewModel.refreshManual()
}
