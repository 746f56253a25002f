package de.renbebex.app.data

import org.json.JSONObject

object DustParser {
    /**
     * Reads `{"stationName": "…", "updatedAt": <epoch ms>, "pm1": …, "pm25": …, "pm4": …, "pm10": …, "nc05": …, "nc10": …, "nc25": …, "nc40": …, "nc100": …, "averageParticleSize": …}`.
     */
    fun parse(json: String, sensorNumber: Int): DustReading {
        val root = JSONObject(json)
        return DustReading(
            sensorNumber = sensorNumber,
            stationName = root.optString("stationName"),
            updatedAt = root.getLong("updatedAt"),
            pm1 = root.number("pm1"),
            pm25 = root.number("pm25"),
            pm4 = root.number("pm4"),
            pm10 = root.number("pm10"),
            nc05 = root.number("nc05"),
            nc10 = root.number("nc10"),
            nc25 = root.number("nc25"),
            nc40 = root.number("nc40"),
            nc100 = root.number("nc100"),
            averageParticleSize = root.number("averageParticleSize")
        )
    }

    // A missing, null or non-numeric value gives null, as optDouble falls back to NaN.
    private fun JSONObject.number(key: String): Double? = optDouble(key).takeUnless { it.isNaN() }
}
