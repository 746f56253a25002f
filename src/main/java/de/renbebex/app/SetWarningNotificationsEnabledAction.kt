/*
 * Adapts the activity's warning-notification toggle into a callback that takes a Boolean.
 */
package de.renbebex.app

fun setWarningNotificationsEnabledAction(activity: MainActivity): (Boolean) -> Unit = { enabled ->
    activity.setWarningNotificationsEnabled(enabled)
}
