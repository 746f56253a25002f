/*
 * Adapts the activity's theme setter into a callback that takes the chosen mode.
 */
package de.renbebex.app

import de.renbebex.app.ui.theme.AppThemeMode

fun setAppThemeModeAction(activity: MainActivity): (AppThemeMode) -> Unit = { mode ->
    activity.setAppThemeMode(mode)
}
