/*
 * Supplies the activity's default view-model factory, read again each time the supplier is
 * invoked.
 */
package de.renbebex.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

fun viewModelFactoryProvider(activity: ComponentActivity): () -> ViewModelProvider.Factory = {
    activity.defaultViewModelProviderFactory
}
