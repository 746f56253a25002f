/*
 * One stretch of report text with its own formatting flags.
 */
package de.renbebex.app.data

data class WeatherReportTextRun(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
)
