/*
 * Bundles a comfort verdict's texts with container, content and accent colors.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

internal data class BodyComfortAssessment(
    val title: String,
    val message: String,
    val details: String,
    val indexText: String,
    val container: Color,
    val content: Color,
    val accent: Color,
)
