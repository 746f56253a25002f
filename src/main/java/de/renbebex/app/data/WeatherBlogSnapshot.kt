/*
 * Result of one blog load, marking whether it came from the cache and carrying an optional notice.
 */
package de.renbebex.app.data

data class WeatherBlogSnapshot(
    val blog: WeatherBlog,
    val isFromCache: Boolean,
    val message: String? = null,
)
