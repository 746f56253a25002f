/*
 * Loads a weather forecast from the network, falling back to the last response text saved in
 * private shared preferences. When no refresh is forced and the backoff state is active, load
 * serves only the saved response. Otherwise fetchLatestForecast downloads each URL, prefers the
 * body with the newest time step that parses, and saves its raw text. Failures are recorded with
 * the backoff and answered from the saved text, or rethrown when none exists.
 */
package de.renbebex.app.data

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

class WeatherForecastRepository(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val backoff = ServerBackoff(preferences, "weather_forecast")

    private data class ForecastCandidate(
        val json: String,
        val forecast: WeatherForecast,
        val latestTimeStep: Instant?
    )

    private data class ForecastSource(
        val json: String,
        val latestTimeStep: Instant?
    )

    /**
     * forceRefresh skips only the backoff check, and a failed network load still falls back to the
     * saved response.
     */
    fun load(forceRefresh: Boolean = false): WeatherForecastSnapshot {
        if (!forceRefresh) {
            val state = backoff.currentState()
            if (state.isActive()) {
                val cachedSnapshot = loadCachedSnapshot(
                    message = ServerBackoff.cachedMessage("Gespeicherte Vorhersage", state)
                )
                if (cachedSnapshot != null) return cachedSnapshot
                // With nothing saved, an active backoff becomes an error rather than an empty
                // snapshot.
                throw IOException("Server-Schonmodus aktiv. Noch keine gespeicherte Vorhersage vorhanden.")
            }
        }

        return try {
            // Destructuring takes only json and forecast, the first two components of
            // ForecastCandidate.
            val (responseText, forecast) = fetchLatestForecast()
            // Written only after the text has parsed, so the saved response is text that parsed
            // successfully.
            preferences.edit().putString(KEY_LAST_RESPONSE, responseText).apply()
            backoff.recordSuccess()
            WeatherForecastSnapshot(forecast = forecast, isFromCache = false)
        } catch (exception: Exception) {
            // Catches failures from every step above, and the backoff state is updated before the
            // saved response is tried.
            val state = backoff.recordFailure()
            loadCachedSnapshot(
                message = ServerBackoff.cachedMessage("Gespeicherte Vorhersage", state)
            ) ?: throw exception
        }
    }

    private fun loadCachedSnapshot(message: String?): WeatherForecastSnapshot? {
        // The saved text is parsed again on every call, and a parse error here reaches the caller.
        val responseText = preferences.getString(KEY_LAST_RESPONSE, null) ?: return null
        return WeatherForecastSnapshot(
            forecast = WeatherForecastParser.parse(responseText),
            isFromCache = true,
            message = message
        )
    }

    private fun fetchLatestForecast(): ForecastCandidate {
        var lastError: Throwable? = null

        // Every URL is fetched even after one succeeds, and only the last error is kept.
        val sources = DATA_URLS.mapNotNull { url ->
            try {
                val json = fetchJson(url)
                ForecastSource(json, WeatherForecastParser.latestTimeStep(json))
            } catch (exception: Exception) {
                lastError = exception
                null
            }
        }

        if (sources.isEmpty()) {
            throw lastError ?: IOException("Keine Vorhersagequelle erreichbar.")
        }

        // Newest time step first; sources without one are treated as oldest.
        val orderedSources = sources.sortedByDescending { it.latestTimeStep ?: Instant.EPOCH }
        // The first source that parses wins, and a parse failure moves on to the next source.
        for (source in orderedSources) {
            try {
                return ForecastCandidate(
                    json = source.json,
                    forecast = WeatherForecastParser.parse(source.json),
                    latestTimeStep = source.latestTimeStep
                )
            } catch (exception: Exception) {
                lastError = exception
            }
        }
        throw lastError ?: IOException("Keine Vorhersagequelle konnte ausgewertet werden.")
    }

    private fun fetchJson(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json, text/plain;q=0.9")
        connection.setRequestProperty("Cache-Control", "max-age=1800")
        connection.setRequestProperty("User-Agent", "RenbeBex-Android/0.10.11")

        return try {
            val responseCode = connection.responseCode
            // Codes outside 200..299, for example 304 or 503, become an IOException, so they count
            // as a failed source.
            if (responseCode !in 200..299) {
                throw IOException("Serverantwort: HTTP $responseCode")
            }
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
        } finally {
            // Runs whether the body was read or an exception was thrown, so each connection is
            // released.
            connection.disconnect()
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "weather_forecast_cache"
        const val KEY_LAST_RESPONSE = "last_response"
        /**
         * The order decides only ties left after sorting by time step.
         */
        val DATA_URLS = listOf(
            "https://weather-data.example/KML_MOXMIX/KML_Json_Datei_App.php",
            "https://weather-data.example/KML_MOXMIX/KML_Json_Datei.php"
        )
    }
}
