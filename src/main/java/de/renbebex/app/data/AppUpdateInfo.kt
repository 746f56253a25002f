/*
 * Newest available version and its download URL, as returned by the checker.
 */
package de.renbebex.app.data

data class AppUpdateInfo(
    val latestVersion: String,
    val updateUrl: String
)
