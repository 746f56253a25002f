/*
 * Wraps the activity's notification permission request as a no-argument callback.
 */
package de.renbebex.app

fun requestNotificationPermissionAction(activity: MainActivity): () -> Unit = {
    activity.requestNotificationPermissionIfNeeded()
}
