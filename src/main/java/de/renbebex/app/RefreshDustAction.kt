/*
 * Wraps the dust view model's manual refresh as a no-argument callback.
 */
package de.renbebex.app

import de.renbebex.app.ui.DustViewModel

fun refreshDustAction(viewModel: DustViewModel): () -> Unit = {
    viewModel.refreshManual()
}
