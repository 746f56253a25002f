/*
 * Parsed feed plus cache-origin flag and optional status message.
 */
package de.renbebex.app.data

data class DwdWarningSnapshot(
    val feed: DwdWarningFeed,
    val isFromCache: Boolean,
    val message: String? = null
)
