/*
 * Immutable value holding a trend's label, description and image URL string.
 */
package de.renbebex.app.ui

internal data class WeatherTrendModel(
    val label: String,
    val description: String,
    val imageUrl: String,
)
