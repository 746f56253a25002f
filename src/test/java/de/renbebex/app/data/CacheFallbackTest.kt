/*
 * Checks that each repository falls back to its stored copy when the stub server gives nothing
 * usable. Each Case pairs three things: the text that the cached message names, the server files
 * that the repository reads, and a lambda that loads and reduces the result to data, cache flag
 * and message. Each load builds a new repository, so the cache the tests rely on must outlive the
 * instance, and the order of loads matters. The tests point stubServer.root at temporary trees
 * between loads, and restoreRoot puts the sample tree back after every test.
 */
package de.renbebex.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.renbebex.app.stubServer
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** One repository per way of caching: a stored response, a cache file, and sources stored together. */
@RunWith(AndroidJUnit4::class)
class CacheFallbackTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Captured once, so that any test that points the server elsewhere can return to the sample
     * tree.
     */
    private val sampleRoot = stubServer.root

    /** What a load gives: the data, whether it came from the cache, and the message. */
    private class Case(val cacheText: String, val files: List<String>, val load: () -> Triple<Any, Boolean, String?>)

    private val cases = listOf(
        Case("Gespeicherte Messwerte", listOf("www.weather-station.example/Variabeln/Livewerte/daten.txt")) {
            WeatherRepository(context).load().run { Triple(reading, isFromCache, message) }
        },
        Case("Gespeicherte Warnungen", listOf("www.weather-station.example/Menue/Aktuelle_Daten/DWD_Json_Warnungen/DWD_Warnungen.json")) {
            DwdWarningRepository(context).load().run { Triple(feed, isFromCache, message) }
        },
        Case(
            "Gespeicherte Feuerwetterdaten",
            listOf("json_waldbrand.json", "json_grasland.json").map { "www.fireweather-site.example/Menue/Aktuelle_Daten/Waldbrandgefahr/$it" },
        ) {
            FireWeatherDataRepository(context).load().run { Triple(data, isFromCache, message) }
        },
        // Stores its six sources as fire weather does its two; its files stay missing from the garbage root.
        Case("Gespeicherte Sonnensturmdaten", emptyList()) {
            SolarStormDataRepository(context).load().run { Triple(data, isFromCache, message) }
        },
    )

    @After
    fun restoreRoot() {
        stubServer.root = sampleRoot
    }

    /** Loads live from the sample root, then from [root], and expects the live data from the cache. */
    private fun assertServedFromCache(root: java.nio.file.Path) = cases.forEach { case ->
        stubServer.root = sampleRoot
        val live = case.load()
        // The first load must be live, meaning not from the cache and with no message.
        assertEquals(false to null, live.second to live.third)
        stubServer.root = root
        // Against the given root, the load must return equal data flagged as cached, with the
        // message "Keine Verbindung. " plus the case's cacheText and a full stop.
        assertEquals(Triple(live.first, true, "Keine Verbindung. ${case.cacheText}."), case.load())
        stubServer.root = sampleRoot
        // Going back to the sample root must give the first live triple again, so the cached state
        // does not stick once the server answers.
        assertEquals(live, case.load())
    }

    @Test
    fun a404ServesTheCacheWithItsMessage() = assertServedFromCache(Files.createTempDirectory("empty"))

    @Test
    fun aSourceMissingFromAnAnswerKeepsItsStoredCopy() = listOf(
        cases[2] to cases[2].files[1],
        cases[3] to "services.swpc.noaa.gov/products/summary/solar-wind-speed.json",
    ).forEach { (case, missing) ->
        stubServer.root = sampleRoot
        // This covers fire weather without its grassland file and solar storm without one summary
        // file. The final load from an empty root must still equal this live data. That only holds
        // if the load against the partial tree kept the stored copy of the missing source.
        val live = case.load()
        stubServer.root = Files.createTempDirectory("partial").also { partial ->
            sampleRoot.toFile().copyRecursively(partial.toFile(), overwrite = true)
            partial.resolve(missing).toFile().delete()
        }
        case.load()
        stubServer.root = Files.createTempDirectory("empty")
        assertEquals(live.first, case.load().first)
    }

    @Test
    fun aBadAnswerNeverReplacesTheCache() {
        val garbage = Files.createTempDirectory("garbage")
        // Every listed file answers with status 200 but holds an HTML error page. The solar storm
        // case lists no files, so its sources answer 404 here instead.
        cases.flatMap { it.files }.forEach { file ->
            garbage.resolve(file).also { Files.createDirectories(it.parent) }.toFile().writeText("<html>502 Bad Gateway</html>")
        }
        assertServedFromCache(garbage)
    }
}
