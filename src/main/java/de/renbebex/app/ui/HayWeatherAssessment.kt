/*
 * Immutable value bundling an assessment's title, message and details with the Compose container
 * and content colors.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

internal data class HayWeatherAssessment(
    val title: String,
    val message: String,
    val details: String,
    val container: Color,
    val content: Color,
)
