/*
 * Holds the state of the weather blog screen: the loaded blog, refresh and cache flags, whether
 * loading finished, and error text.
 */
package de.renbebex.app.ui

import de.renbebex.app.data.WeatherBlog

data class WeatherBlogUiState(
    val blog: WeatherBlog? = null,
    val isRefreshing: Boolean = false,
    val isFromCache: Boolean = false,
    val hasLoaded: Boolean = false,
    val errorMessage: String? = null,
)
