/*
 * Tests reportText, which joins WeatherReportTextRun pieces into one AnnotatedString with one span
 * style per run.
 */
package de.renbebex.app.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import de.renbebex.app.data.WeatherReportTextRun
import org.junit.Assert.assertEquals
import org.junit.Test

class ReportBlocksTest {
    @Test
    fun runsKeepTheirSpacingAndEachFlagBecomesItsOwnStyle() {
        val text = reportText(
            listOf(
                WeatherReportTextRun("Heute "),
                WeatherReportTextRun("Sturm", bold = true),
                WeatherReportTextRun(" und Regen", italic = true, underline = true),
            ),
        )

        assertEquals("Heute Sturm und Regen", text.text)
        // Every run gets a range, even a plain run, which gets an empty SpanStyle. Ranges are
        // end-exclusive, so "Heute " covers 0 to 6 and "Sturm" covers 6 to 11. Italic and
        // underline share one span.
        assertEquals(
            listOf(
                AnnotatedString.Range(SpanStyle(), 0, 6),
                AnnotatedString.Range(SpanStyle(fontWeight = FontWeight.Bold), 6, 11),
                AnnotatedString.Range(SpanStyle(fontStyle = FontStyle.Italic, textDecoration = TextDecoration.Underline), 11, 21),
            ),
            text.spanStyles,
        )
    }
}
