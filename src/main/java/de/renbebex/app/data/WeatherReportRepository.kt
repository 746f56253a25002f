/*
 * Loads the weather report over HTTPS, stores the raw JSON in an app-private file and falls back
 * to that file when fetching or parsing fails. A ServerBackoff kept in shared preferences gates
 * requests: while its current state is active and no refresh is forced, load reads only the cache.
 * Each outcome of a network attempt is recorded with the backoff, and each snapshot states whether
 * it came from the cache.
 */
package de.renbebex.app.data

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException

class WeatherReportRepository(context: Context) {
    private val cacheFile = context.filesDir.resolve(CACHE_FILE_NAME)
    private val preferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val backoff = ServerBackoff(preferences = preferences, prefix = "weather_report")

    /**
     * forceRefresh skips only the backoff check; a failed forced request still records a failure
     * and falls back to the cache.
     */
    fun load(forceRefresh: Boolean = false): WeatherReportSnapshot {
        if (!forceRefresh) {
            val currentBackoff = backoff.currentState()
            if (currentBackoff.isActive()) {
                return loadCachedSnapshot(
                    ServerBackoff.cachedMessage("Gespeicherter Wetterbericht", currentBackoff),
                ) ?: throw IOException(
                    "Server-Schonmodus aktiv. Noch kein gespeicherter Wetterbericht vorhanden.",
                )
            }
        }
        return try {
            val json = fetchJson()
            // Parsing before writing keeps invalid JSON out of the cache, and a parse error counts
            // as a failed attempt.
            val report = WeatherReportParser.parse(json)
            cacheFile.writeText(json, Charsets.UTF_8)
            backoff.recordSuccess()
            WeatherReportSnapshot(report = report, isFromCache = false)
        } catch (exception: Exception) {
            val currentBackoff = backoff.recordFailure()
            // If the cached JSON itself fails to parse, that exception propagates instead of the
            // original one.
            loadCachedSnapshot(
                ServerBackoff.cachedMessage("Gespeicherter Wetterbericht", currentBackoff),
            ) ?: throw exception
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun loadCachedSnapshot(message: String): WeatherReportSnapshot? {
        // Null means nothing has been cached yet.
        if (!cacheFile.isFile) return null
        return WeatherReportSnapshot(
            report = WeatherReportParser.parse(cacheFile.readText(Charsets.UTF_8)),
            isFromCache = true,
            message = message,
        )
    }

    @Throws(IOException::class)
    private fun fetchJson(): String {
        val connection = URL(DATA_URL).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "max-age=300")
        connection.setRequestProperty("User-Agent", "RenbeBex-Android/0.10.11")
        return try {
            val responseCode = connection.responseCode
            // Any status outside 200..299 becomes an IOException, so load treats it as a failure.
            if (responseCode !in 200..299) {
                throw IOException("Serverantwort: HTTP $responseCode")
            }

            // The body is always decoded as UTF-8, whatever charset the server declares.
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // Runs on success and error, so the connection is released either way.
            connection.disconnect()
        }
    }

    private companion object {
        const val DATA_URL =
            "https://reports.example/Menue/Aktuelle_Daten/" +
                "APP_Wetterberichte/Berichte/wetterbericht.json"
        const val CACHE_FILE_NAME = "weather_report_cache.json"
        const val PREFERENCES_NAME = "weather_report_cache"
    }
}
