/*
 * Adapts the activity's home display setter into a callback that takes a selection.
 */
package de.renbebex.app

import de.renbebex.app.ui.HomeDisplaySelection

fun setHomeDisplaySelectionAction(activity: MainActivity): (HomeDisplaySelection) -> Unit = { selection ->
    activity.setHomeDisplaySelection(selection)
}
