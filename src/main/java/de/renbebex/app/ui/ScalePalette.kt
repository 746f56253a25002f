package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Holds color, content and container as one value.
 */
internal data class ScalePalette(
    val color: Color,
    val content: Color,
    val container: Color,
)
