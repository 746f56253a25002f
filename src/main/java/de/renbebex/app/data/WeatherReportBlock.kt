/*
 * Closed set of report body blocks: headings with a level, paragraphs, and images with alt text.
 */
package de.renbebex.app.data

sealed interface WeatherReportBlock {
    /**
     * runs defaults to one run wrapping the whole text, so plain headings need no runs.
     */
    data class Heading(
        val text: String,
        val level: Int,
        val runs: List<WeatherReportTextRun> = listOf(WeatherReportTextRun(text))
    ) : WeatherReportBlock

    data class Paragraph(
        val text: String,
        val runs: List<WeatherReportTextRun> = listOf(WeatherReportTextRun(text))
    ) : WeatherReportBlock

    data class Image(val url: String, val alt: String) : WeatherReportBlock
}
