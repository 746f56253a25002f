/*
 * Loads the live weather reading over HTTP and keeps the last raw response in shared preferences
 * as a fallback. load checks a ServerBackoff first unless forceRefresh is set, then fetches and
 * parses, storing the body and recording success. Any exception records a failure and returns the
 * cached snapshot, marked as cached and carrying a backoff message, or rethrows when nothing is
 * cached.
 */
package de.renbebex.app.data

import android.content.Context

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class WeatherRepository(context: Context) {
    private val preferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val backoff = ServerBackoff(preferences, "weather_live")

    fun load(forceRefresh: Boolean = false): WeatherSnapshot {
        if (!forceRefresh) {
            val backoffState = backoff.currentState()
            // While backing off, no request is sent, and an empty cache then throws instead.
            if (backoffState.isActive()) {
                return loadCachedSnapshot(
                    message = ServerBackoff.cachedMessage("Gespeicherte Messwerte", backoffState)
                ) ?: throw IOException("Server-Schonmodus aktiv. Noch keine gespeicherten Messwerte vorhanden.")
            }
        }

        return try {
            val json = fetchJson()
            val reading = WeatherParser.parse(json)
            // The body is stored only after parsing succeeds, so a malformed response never
            // replaces a good cached one.
            preferences.edit().putString(KEY_LAST_RESPONSE, json).apply()
            backoff.recordSuccess()
            WeatherSnapshot(reading, isFromCache = false)
        } catch (error: Exception) {
            // Parse errors count against the backoff just like network errors.
            val backoffState = backoff.recordFailure()
            loadCachedSnapshot(
                message = ServerBackoff.cachedMessage("Gespeicherte Messwerte", backoffState)
            ) ?: throw error
        }
    }

    private fun loadCachedSnapshot(message: String?): WeatherSnapshot? {
        val cachedJson = preferences.getString(KEY_LAST_RESPONSE, null) ?: return null
        val reading = WeatherParser.parse(cachedJson)
        return WeatherSnapshot(reading, isFromCache = true, message = message)
    }

    private fun fetchJson(): String {
        val connection = (URL(DATA_URL).openConnection() as HttpURLConnection).apply {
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
            // Non-2xx codes become an IOException so load handles them like network failures.
            if (code !in 200..299) throw IOException("Serverantwort: HTTP $code")
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // Disconnect runs on success and on failure alike.
            connection.disconnect()
        }
    }

    private companion object {
        const val DATA_URL = "https://www.weather-station.example/Variabeln/Livewerte/daten.txt"
        const val PREFERENCES_NAME = "weather_cache"
        const val KEY_LAST_RESPONSE = "last_response"
    }
}
