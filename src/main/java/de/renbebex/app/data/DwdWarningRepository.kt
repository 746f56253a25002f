/*
 * Serves warning snapshots by downloading the JSON, parsing it and storing the raw text in
 * app-private storage. The stored copy is the fallback whenever a download fails. A ServerBackoff
 * kept in SharedPreferences under "dwd_warnings" gates network access. While it is active and no
 * refresh is forced, only the stored copy is returned. Every download attempt reports either
 * success or failure to the backoff.
 */
package de.renbebex.app.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class DwdWarningRepository(context: Context) {
    private val cacheFile = File(context.filesDir, CACHE_FILE_NAME)
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val backoff = ServerBackoff(preferences, "dwd_warnings")

    /** Loads fresh DWD data and keeps the app usable with the last valid cache on failure. */
    fun load(forceRefresh: Boolean = false): DwdWarningSnapshot {
        // A forced refresh skips this check, but its outcome still updates the backoff.
        if (!forceRefresh) {
            val state = backoff.currentState()
            if (state.isActive()) {
                // With the backoff active and nothing stored yet, the caller gets an IOException
                // rather than a network attempt.
                return loadCachedSnapshot(ServerBackoff.cachedMessage("Gespeicherte Warnungen", state))
                    ?: throw IOException("Server-Schonmodus aktiv. Noch kein gespeicherter Warnungsstand vorhanden.")
            }
        }
        return try {
            val json = fetchJson()
            val feed = DwdWarningParser.parse(json)
            // Parsing before writing means unparseable responses throw first and never overwrite
            // the last valid copy.
            cacheFile.writeText(json, Charsets.UTF_8)
            backoff.recordSuccess()
            DwdWarningSnapshot(feed, isFromCache = false)
        } catch (exception: Exception) {
            // HTTP errors, timeouts, parse errors and write errors all count as failures. If no
            // stored copy exists, the original exception is rethrown.
            val backoffState = backoff.recordFailure()
            loadCachedSnapshot(ServerBackoff.cachedMessage("Gespeicherte Warnungen", backoffState)) ?: throw exception
        }
    }

    private fun loadCachedSnapshot(message: String): DwdWarningSnapshot? {
        // Null only when no file exists. A stored copy that fails to parse throws.
        if (!cacheFile.isFile) return null
        return DwdWarningSnapshot(
            feed = DwdWarningParser.parse(cacheFile.readText(Charsets.UTF_8)),
            isFromCache = true,
            message = message
        )
    }

    private fun fetchJson(): String {
        val connection = URL(DATA_URL).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        // Connecting and reading are limited to 15 seconds each.
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json, text/plain;q=0.9")
        connection.setRequestProperty("Cache-Control", "max-age=300")
        connection.setRequestProperty(
            "User-Agent",
            "WeatherStation-Android/0.10.11"
        )
        try {
            val responseCode = connection.responseCode
            // Non-2xx responses throw here, so load counts them as failures.
            if (responseCode !in 200..299) {
                throw IOException("Serverantwort: HTTP $responseCode")
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // Runs after the body is read and also when any step above throws.
            connection.disconnect()
        }
    }

    private companion object {
        const val DATA_URL =
            "https://www.weather-station.example/Menue/Aktuelle_Daten/DWD_Json_Warnungen/DWD_Warnungen.json"
        const val CACHE_FILE_NAME = "dwd_warnings_cache.json"
        const val PREFERENCES_NAME = "dwd_warnings_cache"
    }
}
