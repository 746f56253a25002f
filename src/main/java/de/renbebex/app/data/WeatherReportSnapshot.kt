/*
 * One loaded report, its cache origin and an optional notice.
 */
package de.renbebex.app.data

data class WeatherReportSnapshot(
    val report: WeatherReport,
    val isFromCache: Boolean,
    val message: String? = null,
)
