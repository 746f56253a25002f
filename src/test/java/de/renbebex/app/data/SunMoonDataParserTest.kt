/*
 * Tests SunMoonDataParser on four input shapes: a PHP variable export, JSON, HTML table rows and
 * plain key/value lines. With known PHP keys, the parser fills fixed sections with fixed labels
 * and leaves entries empty. Otherwise it yields loose entries labelled from the keys, and text it
 * cannot split stays in rawText.
 */
package de.renbebex.app.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

// org.json comes from the Android classes, hence Robolectric.
@RunWith(AndroidJUnit4::class)
class SunMoonDataParserTest {
    /**
     * Reduces the entries to label/value pairs so the expectations stay short.
     */
    private fun SunMoonData.pairs() = entries.map { it.label to it.value }

    @Test
    fun phpExportFillsKnownSectionsInOrderAndLeavesOtherKeysOut() {
        // ${'$'} puts a literal dollar sign into the raw string; written as plain $Mondaufgang,
        // the template would read it as a Kotlin variable.
        val data = SunMoonDataParser.parse(
            """
            <?php
            ${'$'}Mondaufgang = "04:58";
            ${'$'}Sonnenuntergang = "21:51";
            ${'$'}Sonnenaufgang = "05:19";
            ${'$'}Tageslaenge = "16 Std.";
            ${'$'}Tageslaenge_lang = "16 Std.   32 Min.";
            ${'$'}Bewoelkung_Sonne_in_Text = "leicht bew&ouml;lkt";
            ${'$'}Naechstes_Perigaeum = "23.06.2026";
            ${'$'}Unbekannt = "x";
            ?>
            """.trimIndent()
        )
        // Order follows each section's fixed order, not the input: Sonnenaufgang comes first,
        // though Sonnenuntergang is listed before it. Tageslaenge_lang supplies the value with its
        // spaces collapsed, &ouml; is decoded, and $Unbekannt appears nowhere.
        assertEquals(
            listOf(
                SunMoonSection("Sonne", listOf(
                    SunMoonEntry("Sonnenaufgang", "05:19"),
                    SunMoonEntry("Sonnenuntergang", "21:51"),
                    SunMoonEntry("Tageslänge", "16 Std. 32 Min."),
                )),
                SunMoonSection("Mond", listOf(
                    SunMoonEntry("Mondaufgang", "04:58"),
                    SunMoonEntry("Nächstes Perigäum", "23.06.2026"),
                )),
                SunMoonSection("Sonnenzeit & Bewölkung", listOf(SunMoonEntry("Bewölkung", "leicht bewölkt"))),
            ),
            data.sections,
        )
        assertEquals(emptyList<SunMoonEntry>(), data.entries)
        // Without any known key the loose keys become readable entries.
        assertEquals(listOf("Mond alter" to "3 Tage"), SunMoonDataParser.parse("\$mond_alter = \"3 Tage\";").pairs())
    }

    @Test
    fun jsonObjectsAndArraysGiveEntries() {
        // Keys are split at underscores and start with a capital letter. Nested objects are
        // flattened into the same list. The array's second element, the bare number 7, becomes
        // "Wert 2".
        assertEquals(
            listOf("Mondphase" to "Neumond", "Sonnen aufgang" to "05:19", "Wert 2" to "7"),
            SunMoonDataParser.parse("""{"mondphase": "Neumond", "zeiten": [{"sonnen_aufgang": "05:19"}, 7]}""").pairs(),
        )
    }

    @Test
    fun htmlTableRowsGiveEntriesWithoutTagsOrEntities() {
        val html = """
            <table><tr><th>Sonnenaufgang</th><td><b>05:19</b> Uhr</td></tr>
            <TR><td>Tagesl&auml;nge</td><td>16&nbsp;Std.</td><td>32 Min.</td></TR>
            <tr><td>nur eine Zelle</td></tr></table>
        """.trimIndent()
        // Th and td cells count alike and tag case does not matter. The cells after the first are
        // joined with a space to form the value, and &nbsp; becomes a space. A row with a single
        // cell is dropped.
        assertEquals(
            listOf("Sonnenaufgang" to "05:19 Uhr", "Tageslänge" to "16 Std. 32 Min."),
            SunMoonDataParser.parse(html).pairs(),
        )
    }

    @Test
    fun plainLinesGiveEntriesAndOtherTextStaysRaw() {
        // The first line has neither ":" nor "=", so it is skipped; <br> separates entries just as
        // a line break does.
        val data = SunMoonDataParser.parse("WS Win Variabeln\nSonnenaufgang: 05:19\nMondphase = Neumond<br>Mondaufgang: 04:58")
        assertEquals(listOf("Sonnenaufgang" to "05:19", "Mondphase" to "Neumond", "Mondaufgang" to "04:58"), data.pairs())
        val text = SunMoonDataParser.parse("<p>Heute   keine Daten</p><!-- alt: 1 -->")
        // Without any key/value line, entries stays empty. rawText keeps the text with its tags
        // and the HTML comment removed and its runs of spaces collapsed.
        assertEquals(emptyList<SunMoonEntry>() to "Heute keine Daten", text.entries to text.rawText)
    }
}
