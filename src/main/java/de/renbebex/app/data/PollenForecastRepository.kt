/*
 * Loads the pollen forecast over HTTP and keeps the last raw JSON in private SharedPreferences. A
 * ServerBackoff decides when the network is skipped. A normal load checks the backoff, fetches,
 * parses, stores the JSON and records success. Any failure records a failure and falls back to the
 * cached JSON, rethrowing only when nothing is cached.
 */
package de.renbebex.app.data

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class PollenForecastRepository(context: Context) {

    private val preferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    private val backoff = ServerBackoff(preferences, "pollen_forecast")

    /**
     * forceRefresh skips only the backoff check; a failing forced load still records a failure and
     * may return the cache.
     */
    fun load(forceRefresh: Boolean = false): PollenForecastSnapshot {
        if (!forceRefresh) {
            val backoffState = backoff.currentState()
            // While the backoff is active no request is sent: the cached snapshot is returned, or
            // an IOException is thrown when nothing is stored.
            if (backoffState.isActive()) {
                return loadCachedSnapshot(
                    ServerBackoff.cachedMessage("Gespeicherter Pollenflug", backoffState)
                ) ?: throw IOException(
                    "Server-Schonmodus aktiv. Noch kein gespeicherter Pollenflug vorhanden."
                )
            }
        }

        return try {
            val json = fetchJson()
            val parsed = PollenForecastParser.parse(json)
            // The JSON is stored only after it parsed, so the cache holds data that parsed once.
            preferences.edit().putString(KEY_LAST_RESPONSE, json).apply()
            backoff.recordSuccess()

            PollenForecastSnapshot(
                forecast = parsed,
                isFromCache = false
            )
        } catch (exception: Exception) {
            // Any Exception counts, including non-2xx status codes and parse errors. If reparsing
            // the cache throws, that exception replaces the original one.
            val backoffState = backoff.recordFailure()
            loadCachedSnapshot(
                ServerBackoff.cachedMessage("Gespeicherter Pollenflug", backoffState)
            ) ?: throw exception
        }
    }

    private fun loadCachedSnapshot(message: String?): PollenForecastSnapshot? {
        val cachedJson = preferences.getString(KEY_LAST_RESPONSE, null)
            ?: return null

        return PollenForecastSnapshot(
            forecast = PollenForecastParser.parse(cachedJson),
            isFromCache = true,
            message = message
        )
    }

    private fun fetchJson(): String {
        val connection = URL(DATA_URL).openConnection() as HttpURLConnection

        connection.apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            useCaches = false
            setRequestProperty("Accept", "application/json, text/plain;q=0.9")
            setRequestProperty("Cache-Control", "max-age=3600")
            setRequestProperty(
                "User-Agent",
                "RenbeBex-Android/0.10.11"
            )
        }

        // Non-2xx statuses become IOException, and disconnect runs on every path.
        try {
            val statusCode = connection.responseCode
            if (statusCode !in 200..299) {
                throw IOException("Serverantwort: HTTP $statusCode")
            }

            // The body is always decoded as UTF-8, whatever charset the response declares.
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use {
                it.readText()
            }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "pollen_forecast_cache"
        const val KEY_LAST_RESPONSE = "last_response"

        const val DATA_URL =
            "https://opendata.dwd.de/climate_environment/health/alerts/s31fg.json"
    }
}
