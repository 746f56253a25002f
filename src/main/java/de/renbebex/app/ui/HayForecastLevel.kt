/*
 * Defines four hay-drying ratings. Each rating has a short label, a long label, and a container
 * and content colour pair.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

enum class HayForecastLevel(
    val shortLabel: String,
    val longLabel: String,
    val container: Color,
    val content: Color,
) {
    Good(
        shortLabel = "Gut",
        longLabel = "Gutes Trocknungsfenster",
        container = Color(0xFFDDF5E4),
        content = Color(0xFF174D25),
    ),
    Limited(
        shortLabel = "Bedingt",
        longLabel = "Trocknung gebremst",
        container = Color(0xFFFFF2BF),
        content = Color(0xFF5A4700),
    ),
    Bad(
        shortLabel = "Nein",
        longLabel = "Ungünstig für Heu",
        container = Color(0xFFFFCDD2),
        content = Color(0xFF7A1B1B),
    ),
    /**
     * Entry for when no rating applies: a dash as short label and "Keine Bewertung" as long label.
     */
    Unknown(
        shortLabel = "-",
        longLabel = "Keine Bewertung",
        container = Color(0xFFECEAF2),
        content = Color(0xFF30323D),
    ),
}
