/*
 * Wraps fire danger data with a cache flag and an optional status message.
 */
package de.renbebex.app.data

data class DwdFireDangerSnapshot(
    val data: DwdFireDangerData,
    val isFromCache: Boolean,
    val message: String? = null
)
