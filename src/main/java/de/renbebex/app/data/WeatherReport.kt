/*
 * Report metadata plus its body as a list of content blocks.
 */
package de.renbebex.app.data

data class WeatherReport(
    val id: String,
    val title: String,
    val publishedAt: String,
    val author: String,
    val blocks: List<WeatherReportBlock>
)
