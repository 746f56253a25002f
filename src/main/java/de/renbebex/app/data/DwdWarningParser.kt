/*
 * Turns a warning JSON document into a DwdWarningFeed. The "warnings" and "vorabInformation"
 * objects go through the same region lookup, and the second set is marked preliminary. Both lists
 * are joined, with the regular warnings first. Each lookup takes the array stored under
 * DUEREN_REGION_KEY if there is one. Otherwise it collects every entry whose regionName contains
 * "Düren". Missing fields take the opt defaults of 0 or an empty string, except the altitudes,
 * which become null.
 */
package de.renbebex.app.data

import org.json.JSONArray
import org.json.JSONObject

object DwdWarningParser {
    /**
     * Key that is tried first in each region object, before falling back to name matching.
     */
    const val DUEREN_REGION_KEY = "105358000"

    /**
     * Malformed text makes the JSONObject constructor throw JSONException, which reaches the
     * caller. A missing "time" gives 0.
     */
    fun parse(json: String): DwdWarningFeed {
        val root = JSONObject(json)
        val warnings = buildList {
            addAll(readRegion(root.optJSONObject("warnings"), isPreliminary = false))
            addAll(readRegion(root.optJSONObject("vorabInformation"), isPreliminary = true))
        }
        return DwdWarningFeed(
            generatedAt = root.optLong("time"),
            warnings = warnings,
            copyright = root.optString("copyright", "Deutscher Wetterdienst")
        )
    }

    private fun readRegion(regions: JSONObject?, isPreliminary: Boolean): List<DwdWarning> {
        if (regions == null) return emptyList()
        // A direct hit returns that array alone, even if it is empty. A missing key or a non-array
        // value leads to the name scan.
        regions.optJSONArray(DUEREN_REGION_KEY)?.let {
            return it.toWarnings(isPreliminary)
        }

        // No direct region entry: collect all warnings whose region name mentions Düren.
        val fallback = mutableListOf<DwdWarning>()
        val keys = regions.keys()
        while (keys.hasNext()) {
            // Values that are not arrays are skipped.
            val values = regions.optJSONArray(keys.next()) ?: continue
            for (index in 0 until values.length()) {
                val entry = values.optJSONObject(index) ?: continue
                // A missing regionName reads as an empty string and never matches. An entry listed
                // under several keys is added once per key.
                if (entry.optString("regionName").contains("Düren", ignoreCase = true)) {
                    fallback.add(entry.toWarning(isPreliminary))
                }
            }
        }
        return fallback
    }

    /**
     * Elements that are not objects map to null and are dropped, so [obj, 5, obj] yields two
     * warnings.
     */
    private fun JSONArray.toWarnings(isPreliminary: Boolean): List<DwdWarning> =
        List(length()) { index -> optJSONObject(index)?.toWarning(isPreliminary) }
            .filterNotNull()

    private fun JSONObject.toWarning(isPreliminary: Boolean): DwdWarning =
        DwdWarning(
            state = optString("state"),
            type = optInt("type"),
            level = optInt("level"),
            start = optLong("start"),
            end = optLong("end"),
            regionName = optString("regionName"),
            description = optString("description"),
            event = optString("event"),
            headline = optString("headline"),
            instruction = optString("instruction"),
            altitudeStart = nullableInt("altitudeStart"),
            altitudeEnd = nullableInt("altitudeEnd"),
            isPreliminary = isPreliminary
        )

    /**
     * Plain optInt would turn an absent or JSON null value into 0, which cannot be told apart from
     * a real altitude of 0.
     */
    private fun JSONObject.nullableInt(key: String): Int? =
        if (has(key) && !isNull(key)) optInt(key) else null
}
