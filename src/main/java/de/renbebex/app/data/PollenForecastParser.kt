/*
 * Turns pollen-forecast JSON into a PollenForecast. It picks one region from the "content" array,
 * reads an optional legend of value texts, and builds three days. Each day holds one PollenValue
 * for every entry of POLLEN_ORDER, in that order. A missing or blank value becomes "–", which
 * yields "keine Angabe" and severity -1. Missing region data or a missing Pollen block raises
 * IllegalArgumentException, and malformed JSON fails in the JSONObject constructor.
 */
package de.renbebex.app.data

import org.json.JSONObject

object PollenForecastParser {

    private data class PollenType(
        val jsonName: String,
        val displayName: String
    )

    private data class PollenDaySpec(
        val label: String,
        val key: String
    )

    /**
     * jsonName is the key looked up in the region's Pollen object and displayName is what gets
     * shown; every day lists all eight types, even when a key is absent.
     */
    private val POLLEN_ORDER = listOf(
        PollenType("Graeser", "Gräser"),
        PollenType("Roggen", "Roggen"),
        PollenType("Beifuss", "Beifuß"),
        PollenType("Ambrosia", "Ambrosia"),
        PollenType("Birke", "Birke"),
        PollenType("Erle", "Erle"),
        PollenType("Esche", "Esche"),
        PollenType("Hasel", "Hasel")
    )

    fun parse(json: String): PollenForecast {
        val root = JSONObject(json)
        val region = selectRegion(root)
        val legend = parseLegend(root.optJSONObject("legend"))
        val pollen = region.optJSONObject("Pollen")
            ?: throw IllegalArgumentException("Pollenflug-Daten enthalten keinen Pollen-Block.")

        /**
         * The key names the field read inside each pollen type's object; the label is the day
         * title.
         */
        val days = listOf(
            PollenDaySpec("Heute", "today"),
            PollenDaySpec("Morgen", "tomorrow"),
            PollenDaySpec("Übermorgen", "dayafter_to")
        ).map { daySpec ->
            val values = POLLEN_ORDER.map { type ->
                val rawValue = pollen.optJSONObject(type.jsonName)
                    ?.optString(daySpec.key, "")
                    ?.takeIf { it.isNotBlank() }
                    ?: "–"

                PollenValue(
                    name = type.displayName,
                    value = rawValue,
                    description = legend[rawValue] ?: descriptionFor(rawValue),
                    severity = severityFor(rawValue)
                )
            }

            PollenForecastDay(
                label = daySpec.label,
                values = values
            )
        }

        /**
         * Blank or missing timestamps become "unbekannt"; region names fall back to fixed defaults
         * when the field is absent.
         */
        return PollenForecast(
            lastUpdate = root.optString("last_update", "").ifBlank { "unbekannt" },
            nextUpdate = root.optString("next_update", "").ifBlank { "unbekannt" },
            regionName = region.optString("region_name", "Nordrhein-Westfalen"),
            partRegionName = region.optString("partregion_name", "Rhein.-Westfäl. Tiefland")
                .replace('\n', ' ')
                .replace(Regex("\\s+"), " ")
                .trim(),
            days = days
        )
    }

    // Prefers the lowland sub-region of NRW and falls back to the first NRW entry.
    private fun selectRegion(root: JSONObject): JSONObject {
        val content = root.optJSONArray("content")
            ?: throw IllegalArgumentException("Pollenflug-Daten enthalten keine Regionen.")

        // Only the first region named Nordrhein-Westfalen is kept, as the fallback.
        var firstNrw: JSONObject? = null

        for (index in 0 until content.length()) {
            val item = content.optJSONObject(index) ?: continue
            val regionName = item.optString("region_name", "")
            val partRegionName = item.optString("partregion_name", "")

            // The match is exact apart from letter case; a name with extra words does not match.
            if (regionName.equals("Nordrhein-Westfalen", ignoreCase = true)) {
                if (firstNrw == null) {
                    firstNrw = item
                }

                // Example: "Rhein.-Westfäl. Tiefland" normalizes to "rhein westfal tiefland",
                // which contains all three fragments.
                val normalizedPartRegion = normalize(partRegionName)
                if (
                    normalizedPartRegion.contains("rhein") &&
                    normalizedPartRegion.contains("westfal") &&
                    normalizedPartRegion.contains("tiefland")
                ) {
                    // The first matching entry returns at once, so later entries are never
                    // examined.
                    return item
                }
            }
        }

        return firstNrw
            ?: throw IllegalArgumentException("Keine Pollenflug-Region für Nordrhein-Westfalen gefunden.")
    }

    /**
     * Only the pairs id1..id7 with id1_desc..id7_desc are read. A pair with a blank key or a blank
     * text is skipped, and a repeated key keeps its later text.
     */
    private fun parseLegend(legend: JSONObject?): Map<String, String> {
        if (legend == null) return emptyMap()

        val result = LinkedHashMap<String, String>()
        for (index in 1..7) {
            val key = legend.optString("id$index", "").trim()
            val description = legend.optString("id${index}_desc", "").trim()
            if (key.isNotBlank() && description.isNotBlank()) {
                result[key] = description
            }
        }
        return result
    }

    /**
     * Used when the legend lacks the value; any other string, including "–", gives "keine Angabe".
     */
    private fun descriptionFor(value: String): String {
        return when (value) {
            "0" -> "keine Belastung"
            "0-1" -> "keine bis geringe Belastung"
            "1" -> "geringe Belastung"
            "1-2" -> "geringe bis mittlere Belastung"
            "2" -> "mittlere Belastung"
            "2-3" -> "mittlere bis hohe Belastung"
            "3" -> "hohe Belastung"
            else -> "keine Angabe"
        }
    }

    /**
     * Ranks values on 0..6, with half steps such as "1-2" between whole levels; -1 marks no usable
     * value.
     */
    private fun severityFor(value: String): Int {
        return when (value) {
            "0" -> 0
            "0-1" -> 1
            "1" -> 2
            "1-2" -> 3
            "2" -> 4
            "2-3" -> 5
            "3" -> 6
            else -> -1
        }
    }

    // Lowercases, folds umlauts and collapses non-alphanumerics into single spaces.
    private fun normalize(value: String): String {
        return value
            .lowercase()
            .replace('ä', 'a')
            .replace('ö', 'o')
            .replace('ü', 'u')
            .replace('ß', 's')
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
    }
}
