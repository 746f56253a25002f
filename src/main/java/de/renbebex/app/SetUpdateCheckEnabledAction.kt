/*
 * Adapts the activity's update-check toggle into a callback that takes a Boolean.
 */
package de.renbebex.app

fun setUpdateCheckEnabledAction(activity: MainActivity): (Boolean) -> Unit = { enabled ->
    activity.setUpdateCheckEnabled(enabled)
}
