/*
 * Loads forest and grassland fire danger data from a remote server, keeping the raw responses in
 * SharedPreferences and letting a ServerBackoff limit requests. load first asks the backoff for
 * its state and, while that state is active, serves only cached data unless forceRefresh is set.
 * Otherwise each source is fetched by trying candidate file names in order, and both are parsed.
 * The raw responses are saved only when the parser finds displayable content, and the success is
 * reported to the backoff. Any failure records a backoff failure and falls back to the cache,
 * rethrowing the original exception when the cache holds nothing displayable.
 */
package de.renbebex.app.data

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

class FireWeatherDataRepository(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val backoff = ServerBackoff(preferences, "fire_weather_data")

    /**
     * forceRefresh skips only the backoff check, so a failed forced fetch still records a failure
     * and may still return cached data.
     */
    fun load(forceRefresh: Boolean = false): DwdFireDangerSnapshot {
        if (!forceRefresh) {
            val state = backoff.currentState()
            if (state.isActive()) {
                return loadCachedSnapshot(ServerBackoff.cachedMessage("Gespeicherte Feuerwetterdaten", state))
                    ?: throw IOException("Server-Schonmodus aktiv. Noch keine gespeicherten Feuerwetterdaten vorhanden.")
            }
        }

        return try {
            val sources = fetchSources()
            val data = FireWeatherDataParser.parse(sources)
            // Saving happens only after this check, so a response with nothing to display never
            // overwrites the stored copies.
            if (!FireWeatherDataParser.hasDisplayContent(data)) {
                throw IOException("Keine auswertbaren Feuerwetterdaten vorhanden.")
            }
            saveSources(sources)
            backoff.recordSuccess()
            DwdFireDangerSnapshot(data = data, isFromCache = false)
        } catch (exception: Exception) {
            val state = backoff.recordFailure()
            loadCachedSnapshot(ServerBackoff.cachedMessage("Gespeicherte Feuerwetterdaten", state))
                ?: throw exception
        }
    }

    private fun loadCachedSnapshot(message: String): DwdFireDangerSnapshot? {
        val sources = loadCachedSources()
        val data = FireWeatherDataParser.parse(sources)
        if (!FireWeatherDataParser.hasDisplayContent(data)) return null
        return DwdFireDangerSnapshot(data = data, isFromCache = true, message = message)
    }

    private fun fetchSources(): DwdFireDangerRawSources {
        return DwdFireDangerRawSources(
            waldbrand = fetchFirstRelativeSource(WALDBRAND_FILES),
            grasland = fetchFirstRelativeSource(GRASLAND_FILES),
        )
    }

    /**
     * A failed request and a blank body are both skipped. If every candidate fails, the result is
     * null. Whether one missing source is enough to fail is decided by hasDisplayContent.
     */
    private fun fetchFirstRelativeSource(fileNames: List<String>): String? {
        for (fileName in fileNames) {
            val body = runCatching {
                fetchText("$BASE_URL$fileName")
            }.getOrNull()
            if (!body.isNullOrBlank()) {
                return body
            }
        }
        return null
    }

    private fun loadCachedSources(): DwdFireDangerRawSources {
        return DwdFireDangerRawSources(
            waldbrand = preferences.getString(KEY_WALDBRAND, null),
            grasland = preferences.getString(KEY_GRASLAND, null),
        )
    }

    // A source that no candidate delivered keeps its stored copy.
    private fun saveSources(sources: DwdFireDangerRawSources) {
        preferences.edit()
            .putString(KEY_WALDBRAND, sources.waldbrand ?: preferences.getString(KEY_WALDBRAND, null))
            .putString(KEY_GRASLAND, sources.grasland ?: preferences.getString(KEY_GRASLAND, null))
            .apply()
    }

    private fun fetchText(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json, text/plain, text/html;q=0.9")
        connection.setRequestProperty("Cache-Control", "max-age=300")
        connection.setRequestProperty("User-Agent", "RenbeBex-Android/0.10.11")

        // The finally block disconnects even when the status check or the read throws.
        try {
            val statusCode = connection.responseCode
            // Any status outside 2xx throws, and fetchFirstRelativeSource turns that into a move
            // to the next candidate name.
            if (statusCode !in 200..299) {
                throw IOException("Serverantwort: HTTP $statusCode")
            }

            val bytes = connection.inputStream.use { input -> input.readBytes() }
            return decodeResponse(bytes, connection.contentType)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * For example, text/html; charset="ISO-8859-1" is split at ';', the charset= part is picked,
     * and the quotes are stripped, which yields ISO-8859-1. An unknown charset name becomes null
     * through runCatching, so UTF-8 is used instead.
     */
    private fun decodeResponse(bytes: ByteArray, contentType: String?): String {
        val declaredCharset = contentType
            ?.split(';')
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("charset=", ignoreCase = true) }
            ?.substringAfter('=')
            ?.trim('"')
            ?.let { charsetName -> runCatching { charset(charsetName) }.getOrNull() }

        val primaryCharset = declaredCharset ?: Charsets.UTF_8
        val decoded = bytes.toString(primaryCharset)
        // Replacement characters in UTF-8 output hint at Latin-1 encoded content.
        if (decoded.contains('\uFFFD') && primaryCharset == Charsets.UTF_8) {
            return bytes.toString(Charsets.ISO_8859_1)
        }
        return decoded
    }

    private companion object {
        const val PREFERENCES_NAME = "fire_weather_data_cache"
        const val KEY_WALDBRAND = "waldbrand"
        const val KEY_GRASLAND = "grasland"
        const val BASE_URL = "https://www.fireweather-site.example/Menue/Aktuelle_Daten/Waldbrandgefahr/"

        /**
         * Candidates are tried in list order, and the first non-blank body wins, so the order sets
         * priority.
         */
        val WALDBRAND_FILES = listOf(
            "json_waldbrand.json",
            "json_waldbrand.php",
            "waldbrand_app.json",
            "werte_waldbrand.json",
            "werte_2026.json",
            "Waldbrand/json_waldbrand.json",
            "Waldbrand/json_waldbrand.php",
        )
        val GRASLAND_FILES = listOf(
            "json_grasland.json",
            "json_grasland.php",
            "grasland_app.json",
            "werte_grasland.json",
            "Grasland/json_grasland.json",
            "Grasland/json_grasland.php",
        )
    }
}
