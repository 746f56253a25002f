/*
 * Pairs a container colour with a content colour as one value.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

data class FireWeatherPalette(
    val container: Color,
    val content: Color,
)
