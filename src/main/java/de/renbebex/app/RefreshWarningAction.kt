/*
 * Wraps the warning view model's manual refresh as a no-argument callback.
 */
package de.renbebex.app

import de.renbebex.app.ui.WarningViewModel

fun refreshWarningAction(viewModel: WarningViewModel): () -> Unit = {
    viewModel.refreshManual()
}
