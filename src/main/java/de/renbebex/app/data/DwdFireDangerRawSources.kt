package de.renbebex.app.data

/**
 * Unverarbeitete Rohantworten für Waldbrand- und Graslandindex, ohne fachliche Interpretation.
 */
data class DwdFireDangerRawSources(
    val waldbrand: String? = null,
    val grasland: String? = null
)
