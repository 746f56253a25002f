/*
 * Maps a DwdWarning to a color palette and a German level label. Both functions test isPreliminary
 * before level, so the preliminary flag overrides any level the warning carries. Levels 1 to 4, 50
 * and 51 each get their own palette, and any other level falls back to a single default palette.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color
import de.renbebex.app.data.DwdWarning

fun warningPalette(warning: DwdWarning): WarningPalette {
    return when {
        // This branch wins even for a preliminary warning at level 3 or 4, so such warnings never
        // get the level colors.
        warning.isPreliminary -> WarningPalette(
            Color(0xFF8C3AAE),
            Color(0xFFF2E1F8),
            Color(0xFFFFFFFF),
            Color(0xFF32123F),
        )

        else -> when (warning.level) {
            1 -> WarningPalette(
                Color(0xFFFFE600),
                Color(0xFFFFF9CC),
                Color(0xFF241F00),
                Color(0xFF302900),
            )

            2 -> WarningPalette(
                Color(0xFFF28C00),
                Color(0xFFFFEDD2),
                Color(0xFF2B1700),
                Color(0xFF3A2100),
            )

            3 -> WarningPalette(
                Color(0xFFD71920),
                Color(0xFFFFE1E2),
                Color(0xFFFFFFFF),
                Color(0xFF500006),
            )

            4 -> WarningPalette(
                Color(0xFF8E2A8B),
                Color(0xFFF4DDF3),
                Color(0xFFFFFFFF),
                Color(0xFF431040),
            )

            // Levels 50 and 51 are matched exactly, with their own palettes; values such as 0, 5
            // or 49 reach the default palette below.
            50 -> WarningPalette(
                Color(0xFFC58AF4),
                Color(0xFFF3E6FC),
                Color(0xFF291237),
                Color(0xFF35203F),
            )

            51 -> WarningPalette(
                Color(0xFF7D3BA5),
                Color(0xFFEADAF4),
                Color(0xFFFFFFFF),
                Color(0xFF301641),
            )

            else -> WarningPalette(
                Color(0xFF616A70),
                Color(0xFFE8ECEE),
                Color(0xFFFFFFFF),
                Color(0xFF202527),
            )
        }
    }
}

/**
 * Builds the label in the same order as warningPalette, so a preliminary warning and a level 50
 * warning show the same text.
 */
fun warningLevelText(warning: DwdWarning): String {
    return when {
        warning.isPreliminary -> "Vorabinformation"
        warning.level in 1..4 -> "Warnstufe ${warning.level}"
        warning.level == 50 -> "Vorabinformation"
        // Levels outside 1..4, 50 and 51, for example 7, still read as "Warnstufe 7", while
        // warningPalette gives them the default palette.
        warning.level == 51 -> "Vorabinformation Unwetter"
        else -> "Warnstufe ${warning.level}"
    }
}
