/*
 * Wraps the pollen forecast view model's manual refresh as a no-argument callback.
 */
package de.renbebex.app

import de.renbebex.app.ui.PollenForecastViewModel

fun refreshPollenForecastAction(viewModel: PollenForecastViewModel): () -> Unit = {
    viewModel.refreshManual()
}
