/*
 * Holds optional forest and grassland fire index series; either may be absent.
 */
package de.renbebex.app.data

data class DwdFireDangerData(
    val waldbrand: DwdFireIndexSeries? = null,
    val grasland: DwdFireIndexSeries? = null
)
