/*
 * Immutable value holding one titled legal section as an ordered list of paragraph strings.
 */
package de.renbebex.app.ui

internal data class LegalSection(
    val title: String,
    val paragraphs: List<String>,
)
