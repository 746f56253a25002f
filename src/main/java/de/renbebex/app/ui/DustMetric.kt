/*
 * Label and value strings with an optional assessment, null by default.
 */
package de.renbebex.app.ui

internal data class DustMetric(
    val label: String,
    val value: String,
    val assessment: DustAssessment? = null
)
