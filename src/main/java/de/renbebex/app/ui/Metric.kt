/*
 * Immutable labelled display value; detail, assessment, info title and info text are optional and
 * default to null.
 */
package de.renbebex.app.ui

internal data class Metric(
    val label: String,
    val value: String,
    val detail: String? = null,
    val assessment: MetricAssessment? = null,
    val infoTitle: String? = null,
    val infoText: String? = null,
)
