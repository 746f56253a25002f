/*
 * A titled group of sun and moon entries.
 */
package de.renbebex.app.data

data class SunMoonSection(
    val title: String,
    val entries: List<SunMoonEntry>
)
