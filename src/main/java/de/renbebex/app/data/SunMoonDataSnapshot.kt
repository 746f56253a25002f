/*
 * Pairs parsed data with a flag for whether it came from the cache and an optional message.
 */
package de.renbebex.app.data

data class SunMoonDataSnapshot(
    val data: SunMoonData,
    val isFromCache: Boolean,
    val message: String? = null
)
