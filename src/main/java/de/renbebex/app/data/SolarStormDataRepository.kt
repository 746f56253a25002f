/*
 * Loads solar storm data from several remote text sources and keeps the last good raw copies in
 * private shared preferences as a fallback. load first asks a ServerBackoff for its state, and
 * while that state is active it answers from the cache without using the network, unless a refresh
 * is forced. A fresh fetch gathers each source separately into SolarStormRawSources and parses
 * them with SolarStormDataParser. It saves the sources and records success only when the parsed
 * result has displayable content. Any failure records a backoff failure and falls back to the
 * cached snapshot, rethrowing the original exception only when the cache has nothing to show.
 */
package de.renbebex.app.data

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

class SolarStormDataRepository(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    private val backoff = ServerBackoff(preferences, "solar_storm_data")

    fun load(forceRefresh: Boolean = false): SolarStormDataSnapshot {
        // forceRefresh skips only this backoff check; a failed forced fetch still records a
        // failure and can still fall back to the cache.
        if (!forceRefresh) {
            val backoffState = backoff.currentState()

            if (backoffState.isActive()) {
                return loadCachedSnapshot(
                    ServerBackoff.cachedMessage("Gespeicherte Sonnensturmdaten", backoffState)
                ) ?: throw IOException("Server-Schonmodus aktiv. Noch keine gespeicherten Sonnensturmdaten vorhanden.")
            }
        }

        // Each source fetch catches its own errors and yields null, so this block fails only when
        // the combined parse has no display content or when parsing, saving or backoff bookkeeping
        // throws.
        return try {
            val freshRaw = fetchSources()
            val freshData = SolarStormDataParser.parse(freshRaw)

            if (!SolarStormDataParser.hasDisplayContent(freshData)) {
                throw IOException("Keine auswertbaren Sonnensturmdaten vorhanden.")
            }

            // Raw text is stored, not parsed data, so the cache is parsed again on every fallback.
            saveSources(freshRaw)
            backoff.recordSuccess()

            SolarStormDataSnapshot(
                data = freshData,
                isFromCache = false
            )
        } catch (exception: Exception) {
            // The state returned by recordFailure builds the cache message, so the message
            // reflects this failure rather than the earlier state.
            val failureState = backoff.recordFailure()

            loadCachedSnapshot(
                ServerBackoff.cachedMessage("Gespeicherte Sonnensturmdaten", failureState)
            ) ?: throw exception
        }
    }

    /**
     * Returns null rather than an empty snapshot when the stored sources parse to nothing
     * displayable, so load can choose between an error and a fallback.
     */
    private fun loadCachedSnapshot(message: String): SolarStormDataSnapshot? {
        val cachedRaw = loadCachedSources()
        val cachedData = SolarStormDataParser.parse(cachedRaw)

        return if (SolarStormDataParser.hasDisplayContent(cachedData)) {
            SolarStormDataSnapshot(
                data = cachedData,
                isFromCache = true,
                message = message
            )
        } else {
            null
        }
    }

    /**
     * The two PHP endpoints fall back to a second file name; every other source gets a single
     * attempt, and the solar wind source uses an absolute address outside BASE_URL.
     */
    private fun fetchSources(): SolarStormRawSources {
        return SolarStormRawSources(
            current = fetchSource("Sonnensturm_G_S_R_Daten.json"),
            forecast = fetchSource("Sonnensturm_vorhersage_3_Tage.json"),
            last24Hours = fetchFirstRelativeSource(
                files = listOf(
                    "Sturmdaten_vor_24_stunden_app.php",
                    "Sturmdaten_vor_24_stunden.php"
                )
            ),
            polarLights = fetchFirstRelativeSource(
                files = listOf(
                    "Polarlichter_app.php",
                    "Polarlichter.php"
                )
            ),
            history = fetchSource("Sonnensturm.txt"),
            solarWind = fetchSource(SOLAR_WIND_SPEED_URL, true)
        )
    }

    private fun fetchSource(
        fileOrUrl: String,
        isAbsoluteUrl: Boolean = false
    ): String? {
        // Catching Throwable turns HTTP errors, timeouts and malformed URLs into a missing source
        // instead of aborting the other fetches.
        return try {
            val url = if (isAbsoluteUrl) {
                fileOrUrl
            } else {
                BASE_URL + fileOrUrl
            }

            fetchText(url)
        } catch (exception: Throwable) {
            null
        }
    }

    private fun fetchFirstRelativeSource(
        files: List<String>
    ): String? {
        // Tries the names in order and stops at the first non-blank body; an empty or whitespace
        // reply counts as a failure, so a blank first file leads to a try of the second.
        for (file in files) {
            val text = runCatching {
                fetchText(BASE_URL + file)
            }.getOrNull()

            if (!text.isNullOrBlank()) {
                return text
            }
        }

        return null
    }

    private fun loadCachedSources(): SolarStormRawSources {
        return SolarStormRawSources(
            current = preferences.getString(KEY_CURRENT, null),
            forecast = preferences.getString(KEY_FORECAST, null),
            last24Hours = preferences.getString(KEY_LAST_24_HOURS, null),
            polarLights = preferences.getString(KEY_POLAR_LIGHTS, null),
            history = preferences.getString(KEY_HISTORY, null),
            solarWind = preferences.getString(KEY_SOLAR_WIND, null)
        )
    }

    // A source that could not be fetched keeps its stored copy.
    private fun saveSources(rawSources: SolarStormRawSources) {
        // All six keys are written in one edit, so the stored set changes together; apply writes
        // to disk asynchronously.
        preferences.edit()
            .putString(KEY_CURRENT, rawSources.current ?: preferences.getString(KEY_CURRENT, null))
            .putString(KEY_FORECAST, rawSources.forecast ?: preferences.getString(KEY_FORECAST, null))
            .putString(KEY_LAST_24_HOURS, rawSources.last24Hours ?: preferences.getString(KEY_LAST_24_HOURS, null))
            .putString(KEY_POLAR_LIGHTS, rawSources.polarLights ?: preferences.getString(KEY_POLAR_LIGHTS, null))
            .putString(KEY_HISTORY, rawSources.history ?: preferences.getString(KEY_HISTORY, null))
            .putString(KEY_SOLAR_WIND, rawSources.solarWind ?: preferences.getString(KEY_SOLAR_WIND, null))
            .apply()
    }

    private fun fetchText(url: String): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Sources are fetched one after another, so each unresponsive one adds its own wait of
            // up to these 10 000 ms timeouts.
            connectTimeout = 10_000
            readTimeout = 10_000
            useCaches = false
            setRequestProperty(
                "Accept",
                "application/json, text/plain, text/html;q=0.9"
            )
            setRequestProperty("Cache-Control", "max-age=300")
            setRequestProperty("User-Agent", "RenbeBex-Android/0.10.11")
        }

        try {
            // Reading responseCode sends the request; any status outside 2xx throws before the
            // body is read, and fetchSource turns that into null.
            val status = connection.responseCode
            if (status !in 200..299) {
                throw IOException("Serverantwort: HTTP $status")
            }

            return connection.inputStream.use { input ->
                decodeResponse(
                    bytes = input.readBytes(),
                    contentType = connection.contentType
                )
            }
        } finally {
            // disconnect runs in finally, so the connection is released after error statuses and
            // read failures too.
            connection.disconnect()
        }
    }

    private fun decodeResponse(
        bytes: ByteArray,
        contentType: String?
    ): String {
        // Example: "text/html; charset=ISO-8859-1" splits into "text/html" and
        // "charset=ISO-8859-1", giving "ISO-8859-1"; a missing header or a missing charset
        // parameter leaves null.
        val charsetName = contentType
            ?.split(';')
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("charset=", ignoreCase = true) }
            ?.substringAfter('=')

        // An unknown or unsupported name makes Charset.forName throw; that is caught, so decoding
        // falls back to UTF-8.
        val charset = charsetName?.let {
            runCatching { Charset.forName(it) }.getOrNull()
        } ?: Charsets.UTF_8

        // The Latin-1 retry below runs only when UTF-8 was in effect, whether declared or
        // defaulted, so a declared non-UTF-8 charset is kept even if it produced replacement
        // characters.
        val text = String(bytes, charset)

        // Replacement characters after UTF-8 decoding suggest Latin-1 content
        return if (text.contains('\uFFFD') && charset == Charsets.UTF_8) {
            // Latin-1 maps every byte to a character, so this decoding cannot fail or produce
            // replacement characters.
            String(bytes, Charsets.ISO_8859_1)
        } else {
            text
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "solar_storm_data_cache"

        const val BASE_URL =
            "https://www.solar-station.example/Menue/Aktuelle_Daten/Sonnendaten/"

        const val SOLAR_WIND_SPEED_URL =
            "https://services.swpc.noaa.gov/products/summary/solar-wind-speed.json"

        /**
         * These keys match the six fields of SolarStormRawSources one to one; renaming a key
         * orphans the value already stored under the old one.
         */
        const val KEY_CURRENT = "current"
        const val KEY_FORECAST = "forecast"
        const val KEY_LAST_24_HOURS = "last_24_hours"
        const val KEY_POLAR_LIGHTS = "polar_lights"
        const val KEY_HISTORY = "history"
        const val KEY_SOLAR_WIND = "solar_wind"
    }
}
