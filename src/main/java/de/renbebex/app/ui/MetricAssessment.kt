/*
 * Immutable assessment text with a Compose color; prefix is "Boden" unless given.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

internal data class MetricAssessment(
    val text: String,
    val color: Color,
    val prefix: String = "Boden",
)
