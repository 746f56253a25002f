/*
 * Pairs a label string with a Compose color value.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

internal data class DustAssessment(val label: String, val color: Color)
