/*
 * One labelled level of a scale, with its display colour.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

data class FireWeatherScaleItem(
    val label: String,
    val level: Int,
    val color: Color,
)
