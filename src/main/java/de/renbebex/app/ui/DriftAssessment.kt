/*
 * Holds a title and message with a container and content color.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

internal data class DriftAssessment(
    val title: String,
    val message: String,
    val container: Color,
    val content: Color
)
