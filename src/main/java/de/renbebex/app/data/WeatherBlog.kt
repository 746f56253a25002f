/*
 * A blog with a title, an update text and its entries.
 */
package de.renbebex.app.data

data class WeatherBlog(
    val title: String,
    val updatedAt: String,
    val entries: List<WeatherBlogEntry>,
)
