/*
 * Loads particulate readings for two sensors. It prefers live HTTP JSON for each sensor and falls
 * back to the last JSON stored in SharedPreferences. load drives the flow: it checks the
 * ServerBackoff state first, fetches each sensor through loadSensor and fetchJson, and then
 * reports success or failure back to the backoff. The stored JSON under each sensor key is shared
 * by loadSensor and loadCachedOnly.
 */
package de.renbebex.app.data

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class DustRepository(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Receives the same preferences object that holds the cached sensor JSON.
     */
    private val backoff = ServerBackoff(
        preferences = preferences,
        prefix = "dust_live"
    )

    /**
     * forceRefresh skips only the backoff check; both sensors are still fetched, and failures
     * still get recorded on the backoff.
     */
    fun load(forceRefresh: Boolean = false): DustSnapshot {
        if (!forceRefresh) {
            val backoffState = backoff.currentState()
            if (backoffState.isActive()) {
                val cached = loadCachedOnly(
                    message = ServerBackoff.cachedMessage("Gespeicherte Feinstaubwerte", backoffState)
                )
                // Returned when at least one sensor has stored JSON, even if the other sensor is
                // null.
                if (cached.sensor1 != null || cached.sensor2 != null) return cached
                throw IOException("Server-Schonmodus aktiv. Noch keine gespeicherten Feinstaubwerte vorhanden.")
            }
        }

        // A sensor is added when it had no result at all or was served from its cache.
        val failedSensors = mutableListOf<Int>()
        var hasFreshServerData = false

        // getOrNull turns a failed fetch with no usable cache into null.
        val sensor1Result = loadSensor(1, SENSOR_1_URL, KEY_SENSOR_1).getOrNull()
        if (sensor1Result?.isLive == true) hasFreshServerData = true else failedSensors.add(1)
        val sensor1 = sensor1Result?.snapshot
        val sensor2Result = loadSensor(2, SENSOR_2_URL, KEY_SENSOR_2).getOrNull()
        if (sensor2Result?.isLive == true) hasFreshServerData = true else failedSensors.add(2)
        val sensor2 = sensor2Result?.snapshot

        // Reached only when neither the live fetch nor the per-sensor cache fallback gave a
        // result; the stored JSON is read once more before giving up.
        if (sensor1 == null && sensor2 == null) {
            val backoffState = backoff.recordFailure()
            val cached = loadCachedOnly(
                message = ServerBackoff.cachedMessage("Gespeicherte Feinstaubwerte", backoffState)
            )
            if (cached.sensor1 != null || cached.sensor2 != null) return cached
            throw IOException("Beide Feinstaubsensoren sind nicht erreichbar.")
        }

        // Example: if sensor 1 is live and sensor 2 comes from cache, hasFreshServerData is true
        // and failedSensors is [2]. A success is recorded, and the message names sensor 2. If both
        // come from cache, a failure is recorded instead.
        val message = if (hasFreshServerData) {
            backoff.recordSuccess()
            if (failedSensors.isEmpty()) null else {
                val affectedSensors = failedSensors.distinct().joinToString()
                "Sensor $affectedSensors konnte nicht live geladen werden. Gespeicherter Stand."
            }
        } else {
            val backoffState = backoff.recordFailure()
            ServerBackoff.cachedMessage("Gespeicherte Feinstaubwerte", backoffState)
        }

        return DustSnapshot(sensor1 = sensor1, sensor2 = sensor2, message = message)
    }

    /**
     * Reads both keys without touching the network. A missing key leaves that sensor null, and
     * every snapshot built here is flagged as cached.
     */
    private fun loadCachedOnly(message: String?): DustSnapshot {
        val sensor1 = preferences.getString(KEY_SENSOR_1, null)?.let {
            DustSensorSnapshot(DustParser.parse(it, 1), isFromCache = true)
        }
        val sensor2 = preferences.getString(KEY_SENSOR_2, null)?.let {
            DustSensorSnapshot(DustParser.parse(it, 2), isFromCache = true)
        }
        return DustSnapshot(sensor1 = sensor1, sensor2 = sensor2, message = message)
    }

    /**
     * isLive separates a fresh fetch from a cache fallback, since both produce a snapshot.
     */
    private data class SensorLoadResult(
        val snapshot: DustSensorSnapshot,
        val isLive: Boolean
    )

    // Falls der Abruf fehlschlägt, wird auf den zuletzt gespeicherten JSON-Stand zurückgegriffen.
    private fun loadSensor(sensorNumber: Int, url: String, cacheKey: String): Result<SensorLoadResult> = runCatching {
        /**
         * The JSON is stored only after DustParser.parse returned for it, so a parse that throws
         * leaves the previous cache in place.
         */
        try {
            val json = fetchJson(url)
            val reading = DustParser.parse(json, sensorNumber)
            preferences.edit().putString(cacheKey, json).apply()
            SensorLoadResult(DustSensorSnapshot(reading, isFromCache = false), isLive = true)
        } catch (error: Exception) {
            // Without cached JSON the original error is rethrown and caught by runCatching, which
            // turns it into a failed Result.
            val cachedJson = preferences.getString(cacheKey, null) ?: throw error
            SensorLoadResult(DustSensorSnapshot(DustParser.parse(cachedJson, sensorNumber), isFromCache = true), isLive = false)
        }
    }

    /**
     * Both timeouts are 10 s, and any non-2xx status becomes an IOException carrying the code.
     */
    private fun fetchJson(url: String): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            useCaches = false
            setRequestProperty("Accept", "application/json, text/plain;q=0.9")
            setRequestProperty("Cache-Control", "max-age=60")
            setRequestProperty("User-Agent", "RenbeBex-Android/0.10.11")
        }

        return try {
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("Serverantwort: HTTP $code")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on success and on every exception, including the status-code check.
            connection.disconnect()
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "dust_cache"
        /**
         * Each key holds the raw JSON text for one sensor, written by loadSensor and read by both
         * cache paths.
         */
        const val KEY_SENSOR_1 = "sensor_1"
        const val KEY_SENSOR_2 = "sensor_2"

        const val SENSOR_1_URL =
            "https://www.weather-station.example/Menue/Aktuelle_Daten/Feinstaub/Sensor_1/Aktuelle_wert_Feinstaub_S_1.json"
        const val SENSOR_2_URL =
            "https://www.weather-station.example/Menue/Aktuelle_Daten/Feinstaub/Sensor_2/Aktuelle_wert_Feinstaub_S_2.json"
    }
}
