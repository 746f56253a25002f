/*
 * Four spray-weather ratings, each with a short and a long German label plus ARGB background and
 * text colors.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

internal enum class SprayForecastLevel(
    val shortLabel: String,
    val longLabel: String,
    val container: Color,
    val content: Color
) {
    Good("Gut", "Günstiges Wetterfenster", Color(0xFFDDF5E4), Color(0xFF174D25)),
    Limited("Bedingt", "Nur mit Prüfung", Color(0xFFFFF2BF), Color(0xFF5A4700)),
    Bad("Nein", "Wetterfenster ungünstig", Color(0xFFFFCDD2), Color(0xFF7A1B1B)),
    /**
     * Unknown uses a dash as its short label and a neutral palette.
     */
    Unknown("-", "Keine Bewertung", Color(0xFFECEAF2), Color(0xFF30323D))
}
