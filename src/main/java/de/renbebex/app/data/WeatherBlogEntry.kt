/*
 * Immutable value for one parsed blog post: trimmed metadata plus its report blocks.
 */
package de.renbebex.app.data

data class WeatherBlogEntry(
    val id: String,
    val title: String,
    val publishedAt: String,
    val updatedAt: String,
    val author: String,
    val blocks: List<WeatherReportBlock>,
)
