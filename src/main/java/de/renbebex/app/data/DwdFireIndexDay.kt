/*
 * Holds one day's label and a fire index value that may be absent.
 */
package de.renbebex.app.data

data class DwdFireIndexDay(
    val label: String,
    val value: Int?
)
