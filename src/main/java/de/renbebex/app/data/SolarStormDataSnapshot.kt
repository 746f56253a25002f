/*
 * Parsed solar storm data plus its cache origin and an optional status message.
 */
package de.renbebex.app.data

data class SolarStormDataSnapshot(
    val data: SolarStormData,
    val isFromCache: Boolean,
    val message: String? = null
)
