/*
 * Wraps the solar storm view model's manual refresh as a no-argument callback.
 */
package de.renbebex.app

import de.renbebex.app.ui.SolarStormViewModel

fun refreshSolarStormAction(viewModel: SolarStormViewModel): () -> Unit = {
    viewModel.refreshManual()
}
