/*
 * Carries a thermal stress index, which may be absent, with its display text, label, colour and
 * detail.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

internal data class ThermalStress(
    val index: Double?,
    val formattedIndex: String,
    val label: String,
    val color: Color,
    val detail: String
)
