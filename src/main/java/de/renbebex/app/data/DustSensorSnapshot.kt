/*
 * Pairs one parsed sensor reading with whether it came from cached JSON.
 */
package de.renbebex.app.data

data class DustSensorSnapshot(
    val reading: DustReading,
    val isFromCache: Boolean
)
