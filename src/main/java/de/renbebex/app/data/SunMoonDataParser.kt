/*
 * Converts a downloaded sun and moon text into SunMoonData by trying formats in a fixed order and
 * returning the first that yields something: PHP-style string assignments, then a JSON object or
 * array, then HTML table rows, then "label: value" lines. If none of those produce entries, the
 * cleaned visible text is returned as rawText. PHP input is the only path that fills sections,
 * using the PHP_SECTIONS specs. visibleText and decodeHtmlEntities are shared by the HTML, line
 * and PHP paths.
 */
package de.renbebex.app.data

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object SunMoonDataParser {
    /**
     * Captures the variable name and the quoted value of lines like $Sonnenaufgang = "05:19";
     * which gives key Sonnenaufgang and value 05:19. The value may not contain a double quote.
     */
    private val PHP_ASSIGNMENT = Regex("""\$([\p{L}\w]+)\s*=\s*"([^"]*)"\s*;""")

    // Known PHP variables grouped into display sections, in display order.
    private val PHP_SECTIONS = listOf(
        PhpSectionSpec(
            title = "Sonne",
            items = listOf(
                PhpItemSpec("Sonnenaufgang", listOf("Sonnenaufgang")),
                PhpItemSpec("Sonnenzenit", listOf("Sonnenzenit")),
                PhpItemSpec("Sonnenuntergang", listOf("Sonnenuntergang")),
                PhpItemSpec("Tageslänge", listOf("Tageslaenge_lang", "Tageslaenge")),
                PhpItemSpec("Tagesstatus", listOf("Tagesstatus")),
                PhpItemSpec("Azimut", listOf("Sonnenstand_Azimut_abs", "Sonnenstand_Azimut")),
                PhpItemSpec("Elevation", listOf("Sonnenstand_Elevation")),
                PhpItemSpec("Höchststand", listOf("Sonnenhoechststand_Elev")),
                PhpItemSpec("Sonnendistanz", listOf("Sonnendistanz")),
            ),
        ),
        PhpSectionSpec(
            title = "Dämmerung",
            items = listOf(
                PhpItemSpec("Beginn bürgerliche Dämmerung", listOf("Sonnenaufgang_civil")),
                PhpItemSpec("Ende bürgerliche Dämmerung", listOf("Sonnenuntergang_civil")),
                PhpItemSpec("Beginn nautische Dämmerung", listOf("Sonnenaufgang_nautisch")),
                PhpItemSpec("Ende nautische Dämmerung", listOf("Sonnenuntergang_naut_")),
                PhpItemSpec("Beginn astronomische Dämmerung", listOf("Sonnenaufgang_astron_")),
                PhpItemSpec("Ende astronomische Dämmerung", listOf("Sonnenuntergang_astron_")),
            ),
        ),
        PhpSectionSpec(
            title = "Mond",
            items = listOf(
                PhpItemSpec("Mondaufgang", listOf("Mondaufgang")),
                PhpItemSpec("Mondzenit", listOf("Mondzenit")),
                PhpItemSpec("Monduntergang", listOf("Monduntergang")),
                PhpItemSpec("Mondalter", listOf("Mondalter")),
                PhpItemSpec("Mondphase", listOf("Mondphase_ohne", "Mondphase_ohne_")),
                PhpItemSpec("Monddistanz", listOf("Monddistanz")),
                PhpItemSpec("Nächster Neumond", listOf("naechster_Neumond")),
                PhpItemSpec("Nächster Vollmond", listOf("naechster_Vollmond")),
                PhpItemSpec("Nächstes Viertel", listOf("naechstes_viertel_Mond")),
                PhpItemSpec("Letztes Viertel", listOf("letztes_viertel_Mond")),
                PhpItemSpec("Nächstes Perigäum", keyPrefix = "Naechstes_Perig"),
                PhpItemSpec("Nächstes Apogäum", keyPrefix = "Naechste_Apog"),
            ),
        ),
        PhpSectionSpec(
            title = "Sonnenzeit & Bewölkung",
            items = listOf(
                PhpItemSpec("Sonnenzeit heute", listOf("Tagessonnenzeit")),
                PhpItemSpec("Sonnenzeit Woche", listOf("Wochensonnenzeit")),
                PhpItemSpec("Sonnenzeit Monat", listOf("Monatssonnenzeit")),
                PhpItemSpec("Sonnenzeit Jahr", listOf("Jahressonnenzeit")),
                PhpItemSpec("Sonne aktuell", listOf("Sonnenzeit_aktuell")),
                PhpItemSpec("Sonne letzte Stunde", listOf("Sonnenzeit_letzte_Stunde")),
                PhpItemSpec("Sonne letzte 3 Stunden", listOf("Sonnenzeit_letzte_3_Stunden")),
                PhpItemSpec("Bewölkung", listOf("Bewoelkung_Sonne_in_Text")),
                PhpItemSpec("Bewölkung Prozent", listOf("Bewoelkung_Sonne_in_PROZ")),
                PhpItemSpec("Bewölkung Achtel", listOf("Bewoelkung_Achtel")),
            ),
        ),
        PhpSectionSpec(
            title = "Jahreszeiten & Ereignisse",
            items = listOf(
                PhpItemSpec("Frühlingsanfang", listOf("Fruehlingsanfang")),
                PhpItemSpec("Sommeranfang", listOf("Sommeranfang")),
                PhpItemSpec("Herbstanfang", listOf("Herbstanfang")),
                PhpItemSpec("Winteranfang", listOf("Winteranfang")),
                PhpItemSpec("Sommerzeit Beginn", listOf("Sommerzeit_Beginn")),
                PhpItemSpec("Sommerzeit Ende", listOf("Sommerzeit_Ende")),
                PhpItemSpec("Nächste Mondfinsternis", listOf("N_Mondfinsternis")),
                PhpItemSpec("Nächste Sonnenfinsternis", listOf("N_Sonnenfinsternis")),
            ),
        ),
    )

    /**
     * Returns on the first format that produces a result, so PHP assignments win even when they
     * sit inside JSON or HTML text.
     */
    fun parse(text: String): SunMoonData {
        val trimmed = text.trim()

        val phpData = parsePhpAssignments(trimmed)
        if (phpData != null) return phpData

        if (trimmed.startsWith("{")) {
            // The return inside runCatching leaves parse directly; if JSONObject throws on
            // malformed text, parsing falls through to the HTML and line parsers.
            runCatching { return parseJsonObject(JSONObject(trimmed)) }
        }

        if (trimmed.startsWith("[")) {
            runCatching { return parseJsonArray(JSONArray(trimmed)) }
        }

        val tableEntries = parseHtmlRows(trimmed)
        if (tableEntries.isNotEmpty()) {
            return SunMoonData(entries = tableEntries, rawText = null)
        }

        // rawText is set only when no line could be split into label and value, so the caller can
        // still show the plain text.
        val cleaned = visibleText(trimmed)
        val lineEntries = parseLines(cleaned)
        return SunMoonData(
            entries = lineEntries,
            rawText = cleaned.takeIf { lineEntries.isEmpty() && it.isNotBlank() },
        )
    }

    private fun parseJsonObject(root: JSONObject): SunMoonData {
        val entries = root.toEntries()
        return SunMoonData(entries = entries, rawText = null)
    }

    /**
     * Labels come from the element position, not from a running count, so ["a", "", "b"] yields
     * "Wert 1" and "Wert 3". A nested array is not a JSONObject and becomes one entry holding its
     * JSON text.
     */
    private fun parseJsonArray(array: JSONArray): SunMoonData {
        val entries = mutableListOf<SunMoonEntry>()
        for (index in 0 until array.length()) {
            val value = array.opt(index)
            when (value) {
                is JSONObject -> entries += value.toEntries()
                null -> Unit
                else -> value.toString().takeIf { it.isNotBlank() }?.let {
                    entries += SunMoonEntry("Wert ${index + 1}", it)
                }
            }
        }
        return SunMoonData(entries = entries, rawText = null)
    }

    /**
     * Returns null when no assignment has both a non-blank name and a non-blank cleaned value,
     * which makes parse try the other formats.
     */
    private fun parsePhpAssignments(text: String): SunMoonData? {
        val values = linkedMapOf<String, String>()
        PHP_ASSIGNMENT.findAll(text).forEach { match ->
            val rawKey = match.groupValues[1].trim()
            val rawValue = cleanValue(match.groupValues[2])
            if (rawKey.isNotBlank() && rawValue.isNotBlank()) {
                // When a variable is assigned more than once, the first value is kept; the linked
                // map preserves source order for the prefix lookup and the extra entries.
                values.putIfAbsent(rawKey, rawValue)
            }
        }

        if (values.isEmpty()) return null

        // Items follow the spec order, and a section with no matching values is dropped entirely.
        val sections = PHP_SECTIONS.mapNotNull { spec ->
            val entries = spec.items.mapNotNull { item ->
                item.valueFrom(values)?.let { SunMoonEntry(item.label, it) }
            }
            if (entries.isEmpty()) null else SunMoonSection(spec.title, entries)
        }

        // Keys not claimed by any known section are shown only when no section matched.
        val usedKeys = values.keys.filterTo(mutableSetOf()) { key ->
            PHP_SECTIONS.any { it.contains(key) }
        }
        // At most the first 12 unknown keys in source order are kept, with labels built by
        // toReadableLabel.
        val extraEntries = values
            .filterKeys { it !in usedKeys }
            .map { (key, value) -> SunMoonEntry(key.toReadableLabel(), value) }
            .take(12)

        return SunMoonData(
            sections = sections,
            entries = if (sections.isEmpty()) extraEntries else emptyList(),
            rawText = null,
        )
    }

    /**
     * Flattens nested objects into one list, labelling each leaf by its own key only, so equal
     * keys at different depths give equal labels. Entries from nested arrays keep their "Wert n"
     * labels.
     */
    private fun JSONObject.toEntries(): List<SunMoonEntry> {
        val result = mutableListOf<SunMoonEntry>()
        keys().forEach { key ->
            when (val value = opt(key)) {
                is JSONObject -> result += value.toEntries()
                is JSONArray -> result += parseJsonArray(value).entries
                null -> Unit
                else -> value.toString().takeIf { it.isNotBlank() }?.let {
                    result += SunMoonEntry(key.toReadableLabel(), it)
                }
            }
        }
        return result
    }

    /**
     * The first non-blank cell of a row becomes the label and the remaining cells are joined with
     * spaces. For example, <tr><th>Mondalter</th><td>12</td><td>Tage</td></tr> gives Mondalter
     * with "12 Tage". Rows with fewer than two non-blank cells are skipped.
     */
    private fun parseHtmlRows(text: String): List<SunMoonEntry> {
        val rows = Regex("""<tr[^>]*>([\s\S]*?)</tr>""", RegexOption.IGNORE_CASE)
        val cells = Regex("""<t[dh][^>]*>([\s\S]*?)</t[dh]>""", RegexOption.IGNORE_CASE)

        return rows.findAll(text).mapNotNull { row ->
            val values = cells.findAll(row.groupValues[1])
                .map { visibleText(it.groupValues[1]) }
                .filter { it.isNotBlank() }
                .toList()

            if (values.size >= 2) {
                SunMoonEntry(values[0].trimEnd(), values.drop(1).joinToString(" "))
            } else {
                null
            }
        }.distinctBy { it.label.lowercase(Locale.ROOT) }.toList()
    }

    /**
     * Skips lines without a usable separator or without a label or value. A repeated label,
     * ignoring case, keeps its first line.
     */
    private fun parseLines(text: String): List<SunMoonEntry> {
        return text.lineSequence()
            .map { it.trim().trim('\uFEFF', '\u200B', '\u00A0', ' ') }
            .filter { it.isNotBlank() && !it.equals("WS Win Variabeln", ignoreCase = true) }
            .mapNotNull { line ->
                // The first separator in the line splits it, so a value such as 05:19 stays whole.
                val separator = when {
                    ":" in line && line.substringBefore(":").none { it in "=;" } -> ":"
                    "=" in line -> "="
                    ";" in line -> ";"
                    else -> return@mapNotNull null
                }
                // With limit 2, only the first separator splits. "a=b:c" picks "=" because the
                // text before ":" holds "=", giving label a and value b:c.
                val parts = line.split(separator, limit = 2)
                val label = parts.getOrNull(0)?.trim()?.trimEnd().orEmpty()
                val value = parts.getOrNull(1)?.trim().orEmpty()
                if (label.isBlank() || value.isBlank()) null else SunMoonEntry(label, value)
            }
            .distinctBy { it.label.lowercase(Locale.ROOT) }
            .toList()
    }

    /**
     * Comments, scripts and styles are removed before the general tag strip so their contents
     * never appear as text. <br> and closing block tags become newlines so rows and paragraphs
     * stay on separate lines, while other tags become spaces. Entities are decoded only after tags
     * are gone. Lines without any letter or digit are dropped.
     */
    private fun visibleText(text: String): String {
        return text
            .replace(Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL), "\n")
            .replace(Regex("<script.*?</script>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), "\n")
            .replace(Regex("<style.*?</style>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), "\n")
            .replace(Regex("""<br\s*/?>""", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("""</(p|div|tr|li|h[1-6]|table)>""", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]+>"), " ")
            .decodeHtmlEntities()
            .lineSequence()
            .map { it.replace(Regex("""\s+"""), " ").trim() }
            .filter { it.any(Char::isLetterOrDigit) }
            .joinToString("\n")
    }

    /**
     * Only the listed entities are replaced and any other entity stays as written; &#65533; is
     * removed rather than replaced.
     */
    private fun String.decodeHtmlEntities(): String {
        return replace("&nbsp;", " ")
            .replace("&#160;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&deg;", "°")
            .replace("&auml;", "ä")
            .replace("&Auml;", "Ä")
            .replace("&ouml;", "ö")
            .replace("&Ouml;", "Ö")
            .replace("&uuml;", "ü")
            .replace("&Uuml;", "Ü")
            .replace("&szlig;", "ß")
            .replace("&#65533;", "")
    }

    /**
     * For example, "naechster_Neumond" becomes "Naechster Neumond": underscores and hyphens become
     * spaces, runs of whitespace collapse and the first character is title-cased.
     */
    private fun String.toReadableLabel(): String {
        return replace('_', ' ')
            .replace('-', ' ')
            .replace(Regex("""\s+"""), " ")
            .trim()
            .replaceFirstChar { it.titlecase() }
    }

    /**
     * Applied to PHP values so entities are decoded and internal whitespace collapses to single
     * spaces before the blank check.
     */
    private fun cleanValue(value: String): String {
        return value.decodeHtmlEntities()
            .replace(Regex("""\s+"""), " ")
            .trim()
    }

    private data class PhpSectionSpec(
        val title: String,
        val items: List<PhpItemSpec>,
    ) {
        /**
         * Used to decide which PHP keys are claimed by a section and so kept out of the extra
         * entries.
         */
        fun contains(key: String): Boolean = items.any { it.matches(key) }
    }

    /**
     * An item names exact keys, a key prefix, or both.
     */
    private data class PhpItemSpec(
        val label: String,
        val keys: List<String> = emptyList(),
        val keyPrefix: String? = null,
    ) {
        /**
         * Exact keys are tried in listed order and the first present one wins. Only then is the
         * prefix used, taking the first matching key in map iteration order.
         */
        fun valueFrom(values: Map<String, String>): String? {
            keys.forEach { key ->
                values[key]?.let { return it }
            }
            return keyPrefix?.let { prefix -> values.entries.firstOrNull { it.key.startsWith(prefix) }?.value }
        }

        fun matches(key: String): Boolean {
            // Mirrors valueFrom: true for an exact key or for any key starting with the prefix.
            return key in keys || keyPrefix?.let { key.startsWith(it) } == true
        }
    }
}
