/*
 * Bundles the texts and colours a UI element needs to show one spray-window assessment.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

internal data class SprayWindowAssessment(
    val title: String,
    val message: String,
    val details: String,
    val container: Color,
    val content: Color
)
