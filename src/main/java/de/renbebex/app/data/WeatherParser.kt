/*
 * Turns a JSON weather payload into a WeatherReading, reading only the first object of the
 * "datastreams" array. Text fields go through text, which trims the value and drops blanks and
 * "?". Numeric fields go through number, which first tries each alias as an exact key and then
 * compares normalized spellings of every key. Absent or unparsable values become null, except date
 * and time, which become empty strings.
 */
package de.renbebex.app.data

import java.text.Normalizer
import org.json.JSONObject

object WeatherParser {
    fun parse(json: String): WeatherReading {
        val root = JSONObject(json)
        // optJSONArray gives null when the key is absent or not an array, so both cases throw
        // IllegalStateException here; malformed JSON has already thrown in the JSONObject
        // constructor.
        val streams = root.optJSONArray("datastreams") ?: error("Feld 'datastreams' fehlt")
        // An empty array throws IllegalArgumentException instead of yielding an all-null reading.
        require(streams.length() > 0) { "Keine Wetterdaten vorhanden" }
        // Later array entries are ignored; a first element that is not an object makes
        // getJSONObject throw.
        val values = streams.getJSONObject(0)

        // Alias order matters: the first alias whose value parses as a number wins, and any other
        // matching keys are not read.
        return WeatherReading(
            date = text(values, "Datum") ?: "",
            time = text(values, "Uhrzeit") ?: "",
            temperature = number(values, "temp"),
            apparentTemperature = number(values, "AppaTemp"),
            thswIndex = number(
                values,
                "THSW",
                "THSWIndex",
                "THSW_Index",
                "THSW-Index",
                "THSWIndex_C",
                "THSW_Index_C"
            ),
            humidex = number(values, "Humidex"),
            virtualTemperature = number(values, "VRTemp"),
            temperatureAverage = number(
                values,
                "Temp_Durch",
                "temp_durch",
                "TempDurch",
                "Temperatur_Durchschnitt",
                "TemperaturDurchschnitt",
                "temperature_average"
            ),
            temperatureMin = number(values, "temp_min"),
            temperatureMax = number(values, "temp_max"),
            dewPoint = number(values, "tau"),
            humidity = number(values, "feuchte"),
            pressure = number(values, "Luftdruck"),
            windSpeed = number(values, "wind"),
            windTenMinutes = number(
                values,
                "Winddb_10min",
                "WindDB_10min",
                "Winddb10min",
                "Winddb_10_min",
                "Wind_10min",
                "Wind10min",
                "Wind_10_min",
                "wind_10min",
                "wind10min",
                "wind_10_min"
            ),
            windGust = number(values, "boe"),
            windDirection = text(values, "Windr"),
            windDegrees = number(values, "dir"),
            rainToday = number(values, "regen_heute"),
            rainRate = number(values, "regenrate"),
            rainMonth = number(values, "regen_monat"),
            solarRadiation = number(values, "solar"),
            uvIndex = number(values, "uv"),
            evapotranspiration = number(values, "ET"),
            evapotranspiration2 = number(values, "ET_2", "ET2"),
            leafWetness = number(values, "Blattfeuchte", "Blatt_Feuchte", "blatt_feuchte", "leaf_wetness", "leafwetness"),
            soilTemperaturePlus5 = number(
                values,
                "Temp_5cm",
                "Bodentemp+5cm",
                "Bodentemperatur+5cm",
                "Bodentemp_5cm",
                "boden_temp_plus5",
                "soil_temperature_plus5"
            ),
            soilTemperatureMinus5 = number(
                values,
                "Temp_m5cm",
                "Bodentemp-5cm",
                "Bodentemperatur-5cm",
                "Bodentemp_-5cm",
                "boden_temp_minus5",
                "Bodentemp_m5",
                "soil_temperature_minus5"
            ),
            soilTemperatureMinus10 = number(
                values,
                "Temp_m10cm",
                "Bodentemp-10cm",
                "Bodentemperatur-10cm",
                "Bodentemp_-10cm",
                "boden_temp_minus10",
                "Bodentemp_m10",
                "soil_temperature_minus10"
            ),
            soilTemperatureMinus20 = number(
                values,
                "Temp_m20cm",
                "Bodentemp-20cm",
                "Bodentemperatur-20cm",
                "Bodentemp_-20cm",
                "boden_temp_minus20",
                "Bodentemp_m20",
                "soil_temperature_minus20"
            ),
            soilTemperatureMinus50 = number(
                values,
                "Temp_m50cm",
                "Bodentemp-50cm",
                "Bodentemperatur-50cm",
                "Bodentemp_-50cm",
                "boden_temp_minus50",
                "Bodentemp_m50",
                "soil_temperature_minus50"
            ),
            soilTemperatureMinus100 = number(
                values,
                "Temp_m100cm",
                "Bodentemp-100cm",
                "Bodentemperatur-100cm",
                "Bodentemp_-100cm",
                "boden_temp_minus100",
                "Bodentemp_m100",
                "soil_temperature_minus100"
            ),
            soilMoistureMinus5 = number(
                values,
                "BF_m5cm",
                "Bodenfeuchte-5cm",
                "Bodenfeuchte_-5cm",
                "Bodenfeuchte_5cm",
                "bodenfeuchte_5",
                "BF_5cm",
                "soil_moisture_minus5"
            ),
            soilMoistureMinus20 = number(
                values,
                "BF_m20cm",
                "Bodenfeuchte-20cm",
                "Bodenfeuchte_-20cm",
                "Bodenfeuchte_20cm",
                "bodenfeuchte_20",
                "BF_20cm",
                "soil_moisture_minus20"
            ),
            soilMoistureMinus30 = number(
                values,
                "BF_m30cm",
                "Bodenfeuchte-30cm",
                "Bodenfeuchte_-30cm",
                "Bodenfeuchte_30cm",
                "bodenfeuchte_30",
                "BF_30cm",
                "soil_moisture_minus30"
            ),
            soilMoistureMinus40 = number(
                values,
                "BF_m40cm",
                "Bodenfeuchte-40cm",
                "Bodenfeuchte_-40cm",
                "Bodenfeuchte_40cm",
                "bodenfeuchte_40",
                "BF_40cm",
                "soil_moisture_minus40"
            )
        )
    }

    /**
     * Missing keys come back from optString as "", so they and "?" placeholders both yield null;
     * numeric JSON values arrive in string form, so 12.5 and "12,5" reach the same parser.
     */
    private fun text(obj: JSONObject, key: String): String? =
        obj.optString(key).trim().takeIf { it.isNotEmpty() && it != "?" }

    /**
     * Returns the first alias value that parses as a number, or null when every lookup fails.
     */
    private fun number(obj: JSONObject, vararg aliases: String): Double? {
        // An alias that exists but holds non-numeric text does not end the search; the next alias
        // is tried.
        aliases.forEach { alias ->
            text(obj, alias)?.toNumberOrNull()?.let { return it }
        }

        // Fall back to matching keys after normalizing spelling, signs and case
        val normalizedAliases = aliases.map { it.normalizeDataKey() }.toSet()
        // This pass runs only when no exact alias gave a number; it scans every key of the object,
        // and among several matching keys the first numeric one the iterator returns wins.
        val iterator = obj.keys()
        while (iterator.hasNext()) {
            val actualKey = iterator.next()
            // Example: alias "Bodentemp_-5cm" and an actual key "BODENTEMP −5 cm" both normalize
            // to "bodentempminus5cm", so they match.
            if (actualKey.normalizeDataKey() in normalizedAliases) {
                text(obj, actualKey)?.toNumberOrNull()?.let { return it }
            }
        }
        return null
    }

    /**
     * "+3,5" becomes "3.5" and then 3.5; only one leading plus is removed, and thousands
     * separators are not handled.
     */
    private fun String.toNumberOrNull(): Double? =
        replace(',', '.').removePrefix("+").toDoubleOrNull()

    /**
     * Signs must become words before non-alphanumerics are stripped; otherwise "+5cm" and "-5cm"
     * would both reduce to "5cm" and above-ground and below-ground soil keys would collide.
     */
    private fun String.normalizeDataKey(): String {
        // "-" is replaced only before a digit, so "THSW-Index" reduces to "thswindex" while
        // "Bodentemp-10cm" keeps its sign as "minus10".
        val withSignWords = this
            .replace("−", "minus")
            .replace("+", "plus")
            .replace(Regex("-(?=\\d)"), "minus")
        // NFD splits accented letters into base letter plus combining mark, and removing the marks
        // turns "ü" into "u".
        val withoutDiacritics = Normalizer
            .normalize(withSignWords, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
        // Kotlin's lowercase() is locale-independent; any character still outside a–z and 0–9,
        // such as "ß", is dropped entirely.
        return withoutDiacritics.lowercase().replace(Regex("[^a-z0-9]"), "")
    }
}
