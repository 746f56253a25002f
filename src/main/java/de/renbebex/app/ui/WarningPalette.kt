/*
 * Groups the four colours of a warning: header and container colours, each paired with its own
 * on-colour.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

data class WarningPalette(
    val header: Color,
    val container: Color,
    val onHeader: Color,
    val onContainer: Color
)
