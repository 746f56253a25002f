/*
 * Holds three optional string values, r, s and g, each defaulting to null.
 */
package de.renbebex.app.data

data class SolarStormScaleSet(
    val r: String? = null,
    val s: String? = null,
    val g: String? = null
)
