/*
 * Holds one pollen type's daily reading, its text, and its severity from -1 to 6.
 */
package de.renbebex.app.data

data class PollenValue(
    val name: String,
    val value: String,
    val description: String,
    val severity: Int
)
