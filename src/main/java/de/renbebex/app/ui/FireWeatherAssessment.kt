/*
 * Holds one computed fire-weather result: texts, an optional index and level, and a colour pair.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

data class FireWeatherAssessment(
    val title: String,
    val message: String,
    val details: String,
    val index: Double?,
    val level: Int?,
    val container: Color,
    val content: Color,
)
