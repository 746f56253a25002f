/*
 * Combines both sensors' results with a message. isFromCache is true if any present sensor came
 * from cache.
 */
package de.renbebex.app.data

data class DustSnapshot(
    val sensor1: DustSensorSnapshot?,
    val sensor2: DustSensorSnapshot?,
    val message: String?
) {
    val isFromCache: Boolean
        get() = sensor1?.isFromCache == true || sensor2?.isFromCache == true
}
