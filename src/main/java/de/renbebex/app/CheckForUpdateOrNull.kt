/*
 * Runs the update check and returns null instead of propagating any thrown failure.
 */
package de.renbebex.app

import de.renbebex.app.data.AppUpdateChecker
import de.renbebex.app.data.AppUpdateInfo

suspend fun checkForUpdateOrNull(): AppUpdateInfo? =
    runCatching { AppUpdateChecker.checkForUpdate() }.getOrNull()
