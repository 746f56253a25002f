/*
 * Loads sun and moon data over HTTP and falls back to the last stored response text in shared
 * preferences. While the ServerBackoff state is active and no refresh is forced, load serves only
 * the cache. Otherwise fetchData tries each URL in order, fetchText downloads it and
 * decodeResponse picks a charset. The raw text is then stored before recordSuccess is called. Any
 * failure calls recordFailure and falls back to the cache.
 */
package de.renbebex.app.data

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import kotlin.text.Charsets

class SunMoonDataRepository(context: Context) {
    /**
     * Private preferences file that holds the last successful raw response under
     * KEY_LAST_RESPONSE.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val backoff = ServerBackoff(preferences, "sun_moon_data")

    /**
     * forceRefresh skips only the backoff check; a failed fetch still records a failure and may
     * still return cached data. It throws only when nothing is cached.
     */
    fun load(forceRefresh: Boolean = false): SunMoonDataSnapshot {
        if (!forceRefresh) {
            val state = backoff.currentState()
            if (state.isActive()) {
                return loadCachedSnapshot(ServerBackoff.cachedMessage("Gespeicherte Sonne- und Monddaten", state))
                    ?: throw IOException("Server-Schonmodus aktiv. Noch keine gespeicherten Sonne- und Monddaten vorhanden.")
            }
        }

        return try {
            val (responseText, sunMoonData) = fetchData()
            // The raw text is stored rather than the parsed object, so loadCachedSnapshot
            // re-parses it on every read.
            preferences.edit().putString(KEY_LAST_RESPONSE, responseText).apply()
            backoff.recordSuccess()
            SunMoonDataSnapshot(
                data = sunMoonData,
                isFromCache = false
            )
        } catch (error: Exception) {
            // Catches every Exception, including parse errors from fetchData, and rethrows the
            // original error only when no cached response exists.
            val state = backoff.recordFailure()
            loadCachedSnapshot(ServerBackoff.cachedMessage("Gespeicherte Sonne- und Monddaten", state))
                ?: throw error
        }
    }

    /**
     * Returns null when no response has been stored yet; a parse exception on the stored text
     * reaches the caller.
     */
    private fun loadCachedSnapshot(message: String?): SunMoonDataSnapshot? {
        val cachedResponse = preferences.getString(KEY_LAST_RESPONSE, null) ?: return null
        return SunMoonDataSnapshot(
            data = SunMoonDataParser.parse(cachedResponse),
            isFromCache = true,
            message = message
        )
    }

    /**
     * Returns the first URL whose parse has displayable content; a successful but empty parse
     * counts as a failure. Only the last error is thrown: if the first URL times out and the other
     * two return empty data, the error names the third URL.
     */
    private fun fetchData(): Pair<String, SunMoonData> {
        var lastError: Exception? = null

        for (dataUrl in DATA_URLS) {
            try {
                val responseText = fetchText(dataUrl)
                val data = SunMoonDataParser.parse(responseText)
                if (hasDisplayContent(data)) {
                    return responseText to data
                }
                lastError = IOException("Keine auswertbaren Sonne- und Monddaten von $dataUrl")
            } catch (error: Exception) {
                lastError = error
            }
        }

        // The fallback message is reached only if DATA_URLS is empty.
        throw lastError ?: IOException("Keine Sonne- und Monddatenquelle erreichbar.")
    }

    /**
     * Opens a fresh connection with 10 s connect and read timeouts and disconnects in finally,
     * even when the status check throws.
     */
    private fun fetchText(url: String): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            useCaches = false
            setRequestProperty("Accept", "application/json, text/plain, text/html;q=0.9")
            setRequestProperty("Cache-Control", "max-age=300")
            setRequestProperty("User-Agent", "RenbeBex-Android/0.10.11")
        }

        try {
            val statusCode = connection.responseCode
            if (statusCode !in 200..299) {
                throw IOException("Serverantwort: HTTP $statusCode")
            }
            val bytes = connection.inputStream.use { it.readBytes() }
            return decodeResponse(bytes, connection.contentType)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Takes the charset parameter from Content-Type. For "text/plain; charset=\"ISO-8859-1\"" the
     * quotes are trimmed to ISO-8859-1. An unknown name makes Charset.forName throw, and
     * runCatching turns that into null, so UTF-8 is used.
     */
    private fun decodeResponse(bytes: ByteArray, contentType: String?): String {
        val declaredCharset = contentType
            ?.split(';')
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("charset=", ignoreCase = true) }
            ?.substringAfter('=')
            ?.trim('"')
            ?.let { charsetName -> runCatching { Charset.forName(charsetName) }.getOrNull() }
        val charset = declaredCharset ?: Charsets.UTF_8

        val text = String(bytes, charset)
        // Undeclared non-UTF-8 responses are retried as Latin-1
        return if (text.contains('\uFFFD') && charset == Charsets.UTF_8) {
            // Latin-1 maps every byte to a character. Only the charset is compared, so a response
            // that declares UTF-8 but has invalid bytes is also re-decoded.
            String(bytes, Charsets.ISO_8859_1)
        } else {
            text
        }
    }

    /**
     * Any section with entries, any top-level entry, or non-blank rawText is enough.
     */
    private fun hasDisplayContent(data: SunMoonData): Boolean {
        return data.sections.any { it.entries.isNotEmpty() } ||
            data.entries.isNotEmpty() ||
            !data.rawText.isNullOrBlank()
    }

    private companion object {
        const val PREFERENCES_NAME = "sun_moon_data_cache"
        const val KEY_LAST_RESPONSE = "last_response"
        /**
         * fetchData tries these URLs in this order and stops at the first that has usable content.
         */
        val DATA_URLS = listOf(
            "https://www.weather-station.example/Variabeln/5_min_Daten/sonnen_und_monddaten_export.php",
            "https://www.weather-station.example/Variabeln/5_min_Daten/sonnen_und_monddaten.txt",
            "https://www.weather-station.example/Variabeln/5_min_Daten/sonnen_und_monddaten.php"
        )
    }
}
