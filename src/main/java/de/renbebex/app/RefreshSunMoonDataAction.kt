/*
 * Wraps the sun and moon view model's manual refresh as a no-argument callback.
 */
package de.renbebex.app

import de.renbebex.app.ui.SunMoonDataViewModel

fun refreshSunMoonDataAction(viewModel: SunMoonDataViewModel): () -> Unit = {
    viewModel.refreshManual()
}
