/*
 * Parsed sun and moon data: titled sections, loose entries and optional raw text.
 */
package de.renbebex.app.data

data class SunMoonData(
    val sections: List<SunMoonSection> = emptyList(),
    val entries: List<SunMoonEntry>,
    val rawText: String?,
)
