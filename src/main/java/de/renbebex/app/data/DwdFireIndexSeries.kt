/*
 * Groups fire index days with an optional station, update time and links; days default to empty.
 */
package de.renbebex.app.data

data class DwdFireIndexSeries(
    val title: String,
    val station: String? = null,
    val updatedAt: String? = null,
    val sourceUrl: String? = null,
    val mapUrl: String? = null,
    val days: List<DwdFireIndexDay> = emptyList()
)
