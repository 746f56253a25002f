/*
 * Holds the raw text of the six solar storm sources, each null when unavailable.
 */
package de.renbebex.app.data

data class SolarStormRawSources(
    val current: String? = null,
    val forecast: String? = null,
    val last24Hours: String? = null,
    val polarLights: String? = null,
    val history: String? = null,
    val solarWind: String? = null
) {
    /**
     * Joins the non-null sources with newlines in a fixed order, so missing sources leave no blank
     * lines.
     */
    fun allText(): String {
        return listOfNotNull(
            current,
            forecast,
            last24Hours,
            polarLights,
            history,
            solarWind
        ).joinToString(separator = "\n")
    }
}
