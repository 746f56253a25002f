package de.renbebex.app.data

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object SolarStormDataParser {
    fun parse(raw: SolarStormRawSources): SolarStormData {
        val current = parseCurrent(raw.current)
        val last24Hours = parseLast24Hours(raw.last24Hours)
        val forecast = parseForecast(raw.forecast)
        val polarLightProbability = parsePolarLightProbability(raw.polarLights)
        // Falls back to scanning all sources when the dedicated solar-wind text is missing or
        // yields no speed.
        val solarWindSpeedKms = raw.solarWind?.let { parseSolarWindSpeed(it) } ?: parseSolarWindSpeed(raw.allText())
        val generatedAt = parseGeneratedAt(raw.current, forecast)

        return SolarStormData(
            polarLightProbability = polarLightProbability,
            current = current,
            last24Hours = last24Hours,
            forecast = forecast,
            solarWindSpeedKms = solarWindSpeedKms,
            generatedAt = generatedAt
        )
    }

    /**
     * One non-empty section is enough for the data to be shown.
     */
    fun hasDisplayContent(data: SolarStormData): Boolean =
        !data.polarLightProbability.isNullOrBlank() ||
            data.current?.hasAnyValue() == true ||
            data.last24Hours?.hasAnyValue() == true ||
            data.forecast.isNotEmpty() ||
            data.solarWindSpeedKms != null

    private fun parseCurrent(raw: String?): SolarStormScaleSet? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            val array = JSONArray(raw)
            // Only the first array element is read. Malformed JSON yields null instead of
            // throwing.
            val obj = array.optJSONObject(0) ?: return@runCatching null
            SolarStormScaleSet(
                r = obj.optJSONObject("R")?.scaleValue("R"),
                s = obj.optJSONObject("S")?.scaleValue("S"),
                g = obj.optJSONObject("G")?.scaleValue("G")
            ).takeIf { it.hasAnyValue() }
        }.getOrNull()
    }

    private fun parseForecast(raw: String?): List<SolarStormForecastEntry> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    // Non-array rows are skipped. Rows whose date cannot be parsed are still kept.
                    val row = array.optJSONArray(i) ?: continue
                    val rawDate = row.optString(0).trim()
                    val (dateLabel, timeLabel) = formatForecastDate(rawDate)
                    add(
                        SolarStormForecastEntry(
                            dateLabel = dateLabel,
                            timeLabel = timeLabel,
                            kpIndex = row.optNullableDouble(1),
                            source = row.optStringOrNull(2),
                            gScale = normalizeScale(row.optStringOrNull(3), "G")
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun parseLast24Hours(raw: String?): SolarStormScaleSet? {
        if (raw.isNullOrBlank()) return null

        // JSON is tried first, then PHP-style assignments in the raw text.
        parseLast24HoursJson(raw)?.let { return it }

        return SolarStormScaleSet(
            r = raw.valueFor("R"),
            s = raw.valueFor("S"),
            g = raw.valueFor("G")
        ).takeIf { it.hasAnyValue() }
    }

    // Reads a PHP-style assignment such as `$rScale = '3'`.
    private fun String.valueFor(letter: String): String? {
        val variable = "$${letter.lowercase(Locale.GERMANY)}Scale"
        // Only a single digit 0–5, quoted or not, is accepted, e.g. `$gScale = 4` gives "G4".
        val regex = Regex("""${Regex.escape(variable)}\s*=\s*['"]?([0-5])['"]?""")
        val value = regex.find(this)?.groupValues?.getOrNull(1)
        return normalizeScale(value, letter.uppercase(Locale.GERMANY))
    }

    private fun parseLast24HoursJson(raw: String): SolarStormScaleSet? = runCatching {
        val obj = JSONObject(raw)
        SolarStormScaleSet(
            r = obj.scaleFromKeys("R", "rScale", "R", "r"),
            s = obj.scaleFromKeys("S", "sScale", "S", "s"),
            g = obj.scaleFromKeys("G", "gScale", "G", "g")
        ).takeIf { it.hasAnyValue() }
    }.getOrNull()

    private fun parsePolarLightProbability(raw: String?): String? {
        if (raw.isNullOrBlank()) return null

        // Lookup order: JSON keys, then a quoted `$polarlichter` assignment, then the first plain
        // line.
        val jsonValue = runCatching {
            val obj = JSONObject(raw)
            obj.optStringOrNull("polarlichter")
                ?: obj.optStringOrNull("polarLightProbability")
                ?: obj.optStringOrNull("probability")
        }.getOrNull()
        if (!jsonValue.isNullOrBlank()) return jsonValue

        val variableName = "\$polarlichter"
        val phpValue = Regex("""${Regex.escape(variableName)}\s*=\s*['"]([^'"]+)['"]""")
            .find(raw)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
        if (!phpValue.isNullOrBlank()) return phpValue

        // Fall back to the first line that is neither a PHP tag nor a variable assignment.
        return raw.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotBlank() && !it.startsWith("<?") && !it.startsWith("$") }
    }

    private fun parseSolarWindSpeed(raw: String): Int? {
        if (raw.isBlank()) return null

        val jsonArraySpeed = runCatching {
            val array = JSONArray(raw)
            array.optJSONObject(0)?.optNullableDouble("proton_speed")
        }.getOrNull()
        if (jsonArraySpeed != null) return jsonArraySpeed.toInt()

        // A keyword followed by up to 80 non-digit characters, then a 2–4 digit number. Otherwise
        // any such number directly before "km/s". lastOrNull picks the number group from either
        // regex, e.g. "Sonnenwindgeschwindigkeit: 452,3 km/s" gives 452.
        val guidedValue = (
            Regex("""(?i)(proton_speed|sonnenwindgeschwindigkeit|solar\s*wind\s*speed|wind\s*speed|geschwindigkeit)[^0-9]{0,80}([0-9]{2,4}(?:[.,][0-9]+)?)""")
                .find(raw)
                ?: Regex("""([0-9]{2,4}(?:[.,][0-9]+)?)\s*km/s""", RegexOption.IGNORE_CASE)
                    .find(raw)
            )
            ?.groupValues
            ?.lastOrNull()
            ?.replace(',', '.')
            ?.toDoubleOrNull()

        // Fractions are truncated, not rounded.
        return guidedValue?.toInt()
    }

    /**
     * DateStamp from the current data is preferred. Otherwise the first forecast entry's labels
     * are used, which may be unparsed fallback text.
     */
    private fun parseGeneratedAt(currentRaw: String?, forecast: List<SolarStormForecastEntry>): String? {
        val fromCurrent = currentRaw
            ?.let {
                runCatching { JSONArray(it).optJSONObject(0)?.optStringOrNull("DateStamp") }.getOrNull()
            }
        if (fromCurrent != null) return fromCurrent

        forecast.firstOrNull()?.let {
            return "${it.dateLabel} ${it.timeLabel}"
        }

        return null
    }

    private fun formatForecastDate(raw: String): Pair<String, String> {
        val date = parseForecastDateTime(raw)
        if (date != null) {
            return date.format(DATE_LABEL_FORMATTER) to date.format(TIME_LABEL_FORMATTER)
        }
        // Without a known date format, the text before the first space is the date and up to five
        // characters after it are the time, e.g. "Mo 12:00:00" gives "Mo" and "12:00". With no
        // space the time is "--:--".
        return raw.substringBefore(' ').ifBlank { raw } to raw.substringAfter(' ', "").take(5).ifBlank { "--:--" }
    }

    private fun parseForecastDateTime(raw: String): LocalDateTime? {
        if (raw.isBlank()) return null
        // The first formatter that parses wins, so the German pattern takes precedence.
        return DATE_FORMATTERS.firstNotNullOfOrNull { formatter ->
            try {
                LocalDateTime.parse(raw, formatter)
            } catch (e: DateTimeParseException) {
                null
            }
        }
    }

    private fun JSONObject.scaleValue(prefix: String): String? {
        val value = optStringOrNull("Scale") ?: return null
        return normalizeScale(value, prefix)
    }

    private fun JSONObject.scaleFromKeys(prefix: String, vararg keys: String): String? {
        for (key in keys) {
            normalizeScale(optStringOrNull(key), prefix)?.let { return it }
        }
        return null
    }

    private fun JSONArray.optNullableDouble(index: Int): Double? {
        // Out-of-range or JSON null gives null. Strings with a decimal comma are accepted.
        if (index >= length() || isNull(index)) return null
        return when (val value = opt(index)) {
            is Number -> value.toDouble()
            is String -> value.replace(',', '.').toDoubleOrNull()
            else -> null
        }
    }

    private fun JSONObject.optNullableDouble(name: String): Double? {
        if (!has(name) || isNull(name)) return null
        return when (val value = opt(name)) {
            is Number -> value.toDouble()
            is String -> value.replace(',', '.').toDoubleOrNull()
            else -> null
        }
    }

    private fun JSONArray.optStringOrNull(index: Int): String? {
        if (index >= length() || isNull(index)) return null
        return optString(index).trim().takeIf { it.isNotBlank() }
    }

    private fun JSONObject.optStringOrNull(name: String): String? {
        if (!has(name) || isNull(name)) return null
        return optString(name).trim().takeIf(String::isNotBlank)
    }

    private fun normalizeScale(value: String?, prefix: String): String? {
        val cleaned = value?.trim()?.removePrefix(prefix)?.trim().orEmpty()
        if (cleaned.isBlank()) return null

        // Numeric values are truncated and floored at zero, e.g. "2,7" with prefix "R" gives "R2"
        // and "-1" gives "R0".
        val numeric = cleaned.replace(',', '.').toDoubleOrNull()
        if (numeric != null) {
            return "$prefix${numeric.toInt().coerceAtLeast(0)}"
        }

        // Non-numeric values get the prefix upper-cased or prepended, e.g. "r3" (not stripped,
        // since removePrefix is case-sensitive) becomes "R3" and "x" becomes "Rx".
        return if (cleaned.startsWith(prefix, ignoreCase = true)) cleaned.uppercase(Locale.GERMANY) else "$prefix$cleaned"
    }

    private fun SolarStormScaleSet.hasAnyValue(): Boolean =
        !r.isNullOrBlank() || !s.isNullOrBlank() || !g.isNullOrBlank()

    private val DATE_FORMATTERS = listOf(
        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss", Locale.GERMANY),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.GERMANY)
    )
    private val DATE_LABEL_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.", Locale.GERMANY)
    private val TIME_LABEL_FORMATTER = DateTimeFormatter.ofPattern("HH:mm", Locale.GERMANY)
}
