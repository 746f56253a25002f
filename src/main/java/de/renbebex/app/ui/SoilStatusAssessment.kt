package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Text and colours for one soil status.
 */
internal data class SoilStatusAssessment(
    val title: String,
    val message: String,
    val details: String,
    val container: Color,
    val content: Color,
)
