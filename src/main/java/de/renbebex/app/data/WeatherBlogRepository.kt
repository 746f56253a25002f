/*
 * Loads the weather blog over HTTP and keeps the last parsed response as a file cache.
 * ServerBackoff, stored in private shared preferences, pauses requests after failures. During an
 * active backoff, load serves the cache. Otherwise it fetches, parses, caches and records success,
 * and on any failure it records the failure and falls back to the cache.
 */
package de.renbebex.app.data

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

class WeatherBlogRepository(context: Context) {
    private val cacheFile = context.filesDir.resolve(CACHE_FILE_NAME)
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val backoff = ServerBackoff(preferences, "weather_blog")

    fun load(forceRefresh: Boolean = false): WeatherBlogSnapshot {
        if (!forceRefresh) {
            val backoffState = backoff.currentState()
            // Without forceRefresh, an active backoff skips the network entirely, and with no
            // cache file this throws IOException.
            if (backoffState.isActive()) {
                return loadCachedSnapshot(ServerBackoff.cachedMessage("Gespeicherter Wetterblog", backoffState))
                    ?: throw IOException("Server-Schonmodus aktiv. Noch kein gespeicherter Wetterblog vorhanden.")
            }
        }
        return try {
            val json = fetchJson()
            val blog = WeatherBlogParser.parse(json)
            // The file is written only after parsing succeeds, so a response that fails to parse
            // never reaches the cache.
            cacheFile.writeText(json, Charsets.UTF_8)
            backoff.recordSuccess()
            WeatherBlogSnapshot(blog = blog, isFromCache = false)
        } catch (exception: Exception) {
            // Any exception counts as a failure, including parse or cache-write errors. The
            // original exception is rethrown only when no cache file exists.
            val backoffState = backoff.recordFailure()
            loadCachedSnapshot(ServerBackoff.cachedMessage("Gespeicherter Wetterblog", backoffState)) ?: throw exception
        }
    }

    private fun loadCachedSnapshot(message: String): WeatherBlogSnapshot? {
        if (!cacheFile.isFile) return null
        // A cache file that cannot be parsed throws here instead of returning null.
        val blog = WeatherBlogParser.parse(cacheFile.readText(Charsets.UTF_8))
        return WeatherBlogSnapshot(
            blog = blog,
            isFromCache = true,
            message = message,
        )
    }

    private fun fetchJson(): String {
        val connection = (URL(DATA_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "max-age=300")
            setRequestProperty("User-Agent", "RenbeBex-Android/0.10.11")
        }

        try {
            val statusCode = connection.responseCode
            // Non-2xx statuses become IOException, which load handles like any other failure.
            if (statusCode !in 200..299) {
                throw IOException("Serverantwort: HTTP $statusCode")
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val CACHE_FILE_NAME = "weather_blog_cache.json"
        const val DATA_URL = "https://www.data-host.example/Menue/Aktuelle_Daten/APP_Wetterberichte/Berichte/wetterblog.json"
        const val PREFERENCES_NAME = "weather_blog_cache"
    }
}
