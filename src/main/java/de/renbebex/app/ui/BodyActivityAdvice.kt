/*
 * Holds one activity recommendation: title, status, detail text and display color.
 */
package de.renbebex.app.ui

import androidx.compose.ui.graphics.Color

internal data class BodyActivityAdvice(
    val title: String,
    val status: String,
    val detail: String,
    val color: Color,
)
