/*
 * Immutable bundle of display strings, an assessment text, a color and info text.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

internal data class BodyMetric(val title: String, val value: String, val subtitle: String, val assessment: String, val color: Color, val infoText: String)
