/*
 * Turns two optional raw JSON texts, one per fire index kind, into a DwdFireDangerData and reports
 * whether any of it is worth showing. parse hands each text to parseSeries, which finds the
 * relevant object through a chain of key fallbacks, reads metadata with per-field fallbacks and
 * delegates day values to parseDays. parseDays tries array formats first, then numbered per-day
 * fields. An exception while parsing one text yields null for that series only.
 */
package de.renbebex.app.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object FireWeatherDataParser {

    /**
     * Each kind is parsed on its own, so malformed text for one kind leaves the other series
     * intact.
     */
    fun parse(raw: DwdFireDangerRawSources): DwdFireDangerData {
        return DwdFireDangerData(
            waldbrand = parseSeries(raw.waldbrand, IndexKind.Waldbrand),
            grasland = parseSeries(raw.grasland, IndexKind.Grasland)
        )
    }

    /**
     * True when either series has at least one day or a non-blank map URL; with both series null
     * it returns false.
     */
    fun hasDisplayContent(data: DwdFireDangerData): Boolean {
        return data.waldbrand?.days.orEmpty().isNotEmpty() ||
            data.grasland?.days.orEmpty().isNotEmpty() ||
            !data.waldbrand?.mapUrl.isNullOrBlank() ||
            !data.grasland?.mapUrl.isNullOrBlank()
    }

    private fun parseSeries(text: String?, kind: IndexKind): DwdFireIndexSeries? {
        if (text.isNullOrBlank()) return null
        // runCatching turns any exception, including malformed JSON, into a null series instead of
        // letting it reach the caller.
        return runCatching {
            val obj = JSONObject(text)
            // Lookup order is the kind's key, its alternate key, a preferred nested station
            // object, and finally the root object itself.
            val stationObj = obj.optJSONObject(kind.jsonKey)
                ?: obj.optJSONObject(kind.alternateJsonKey)
                ?: preferredStationObject(obj)
                ?: obj
            // A second unwrap handles a station map nested one level inside the kind's object;
            // without a nested object, stationObj is used unchanged.
            val unwrapped = preferredStationObject(stationObj) ?: stationObj
            val days = parseDays(unwrapped, kind)
            // Metadata falls back from the unwrapped object to the root object, and for title,
            // source URL and map URL finally to the kind's built-in values.
            DwdFireIndexSeries(
                title = unwrapped.optStringOrNull("title") ?: kind.title,
                station = unwrapped.optStringOrNull("station") ?: unwrapped.optStringOrNull("stationsname") ?: unwrapped.optStringOrNull("name"),
                updatedAt = unwrapped.optStringOrNull("updatedAt") ?: unwrapped.optStringOrNull("updated_at") ?: unwrapped.optStringOrNull("stand") ?: obj.optStringOrNull("updatedAt") ?: obj.optStringOrNull("stand"),
                sourceUrl = unwrapped.optStringOrNull("sourceUrl") ?: unwrapped.optStringOrNull("source_url") ?: obj.optStringOrNull("sourceUrl") ?: kind.sourceUrl,
                mapUrl = unwrapped.optStringOrNull("mapUrl") ?: unwrapped.optStringOrNull("map_url") ?: obj.optStringOrNull("mapUrl") ?: kind.defaultMapUrl,
                days = days
            ).takeIf { it.days.isNotEmpty() || !it.mapUrl.isNullOrBlank() }
        }.getOrNull()
    }

    private fun parseDays(obj: JSONObject, kind: IndexKind): List<DwdFireIndexDay> {
        // The first array yielding at least one numeric value wins; an empty array or one with no
        // readable value falls through to the next key.
        obj.optJSONArray("days")?.parseDayArray()?.let { return it }
        obj.optJSONArray("tage")?.parseDayArray()?.let { return it }
        obj.optJSONArray("values")?.parseValueArray()?.let { return it }
        obj.optJSONArray("werte")?.parseValueArray()?.let { return it }

        val prefix = kind.valuePrefix
        // For each day 1 to 5 several spellings are tried, e.g. for Waldbrand "Waldtag_1",
        // "WaldTag_1", "Waldtag1", "WaldTag1", "tag_1", "day_1". Missing days are dropped and the
        // rest relabelled in order, so values found only for days 2 and 4 become "Tag 1" and "Tag
        // 2".
        return (1..5).mapNotNull { index ->
            obj.optNullableInt("${prefix}tag_$index")
                ?: obj.optNullableInt("${prefix}Tag_$index")
                ?: obj.optNullableInt("${prefix}tag$index")
                ?: obj.optNullableInt("${prefix}Tag$index")
                ?: obj.optNullableInt("tag_$index")
                ?: obj.optNullableInt("day_$index")
        }.mapIndexed { index, value -> DwdFireIndexDay(label = "Tag ${index + 1}", value = value) }
    }

    private fun JSONArray.parseDayArray(): List<DwdFireIndexDay>? {
        if (length() == 0) return null
        val result = mutableListOf<DwdFireIndexDay>()
        for (index in 0 until length()) {
            // Elements of other types, such as null or nested arrays, are skipped, but later
            // labels still use their array position.
            when (val value = opt(index)) {
                is JSONObject -> result += DwdFireIndexDay(
                    label = value.optStringOrNull("label") ?: value.optStringOrNull("date") ?: value.optStringOrNull("datum") ?: "Tag ${index + 1}",
                    value = value.optNullableInt("value") ?: value.optNullableInt("wert") ?: value.optNullableInt("index")
                )
                is Number -> result += DwdFireIndexDay(label = "Tag ${index + 1}", value = value.toInt())
                is String -> result += DwdFireIndexDay(label = "Tag ${index + 1}", value = value.toIntOrNull())
            }
        }
        // Null when no entry has a value, which lets parseDays try the next format.
        return result.takeIf { list -> list.any { it.value != null } }
    }

    private fun JSONArray.parseValueArray(): List<DwdFireIndexDay>? {
        if (length() == 0) return null
        val result = mutableListOf<DwdFireIndexDay>()
        for (index in 0 until length()) {
            val value = when (val raw = opt(index)) {
                is Number -> raw.toInt()
                is String -> raw.toIntOrNull()
                else -> null
            }
            // Unlike parseDayArray, unreadable elements still add a day with a null value.
            result += DwdFireIndexDay(label = "Tag ${index + 1}", value = value)
        }
        return result.takeIf { list -> list.any { it.value != null } }
    }

    // Picks the nested station object, preferring Geilenkirchen, then Aachen, then the first
    // nested object, and stores its key as "station".
    @Throws(JSONException::class)
    private fun preferredStationObject(obj: JSONObject): JSONObject? {
        val keys = obj.keys().asSequence().toList()
        val preferredKey = keys.firstOrNull { it.contains("Geilenkirchen", ignoreCase = true) }
            ?: keys.firstOrNull { it.contains("Aachen", ignoreCase = true) }
            ?: keys.firstOrNull { obj.opt(it) is JSONObject }
        val value = preferredKey?.let { obj.optJSONObject(it) } ?: return null
        value.put("station", preferredKey)
        return value
    }

    private fun JSONObject.optStringOrNull(name: String): String? {
        if (!has(name) || isNull(name)) return null
        // Strings that are blank after trimming count as absent, so the caller's fallback chain
        // moves on.
        return optString(name).trim().takeIf { it.isNotBlank() }
    }

    private fun JSONObject.optNullableInt(name: String): Int? {
        if (!has(name) || isNull(name)) return null
        return when (val value = opt(name)) {
            is Number -> value.toInt()
            is String -> value.trim().replace(',', '.').toDoubleOrNull()?.toInt()
            else -> null
        }?.coerceIn(1, 5)
    }

    /**
     * Per-kind constants used for key lookup and as defaults when the JSON omits title, source URL
     * or map URL.
     */
    private enum class IndexKind(
        val jsonKey: String,
        val alternateJsonKey: String,
        val title: String,
        val valuePrefix: String,
        val sourceUrl: String,
        val defaultMapUrl: String
    ) {
        Waldbrand(
            jsonKey = "waldbrand",
            alternateJsonKey = "wbi",
            title = "Waldbrandgefahrenindex",
            valuePrefix = "Wald",
            sourceUrl = "https://www.wettergefahren.de/warnungen/indizes/waldbrand.html",
            defaultMapUrl = "https://www.wettergefahren.de/DWD/warnungen/agrar/wbx/wbx_stationen.png"
        ),
        Grasland(
            jsonKey = "grasland",
            alternateJsonKey = "glfi",
            title = "Graslandfeuerindex",
            valuePrefix = "Gras",
            sourceUrl = "https://www.wettergefahren.de/warnungen/indizes/grasland.html",
            defaultMapUrl = "https://www.wettergefahren.de/DWD/warnungen/agrar/glfi/glfi_stationen.png"
        )
    }
}
