/*
 * Opens four data pages from Home's menu against the sample root and checks what each shows: both
 * dust sensors' readings, both sample warnings, the forecast days, and the trend and radar pages.
 * The images on the trend and radar pages are checked by the paths the stub server records, not by
 * what is drawn. Each check waits up to 15 seconds because the pages load after they open.
 */
package de.renbebex.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DataPagesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Waits for [text] in the page's list, scrolling it into view. */
    private fun scrollTo(text: String) = compose.waitUntil(15_000) {
        // runCatching turns a scroll that finds no matching node yet into false, so waitUntil
        // keeps retrying until the text has loaded or 15 seconds pass.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /**
     * Polls the stub server's request log for an exact entry. The entries compared here are a host
     * followed by a path, with no scheme, as the calls below show.
     */
    private fun waitForRequest(path: String) = compose.waitUntil(15_000) { stubServer.requests.any { it == path } }

    @Test
    fun dustSensorsShowBothSensors() {
        launchApp()
        compose.openPage("Feinstaub")
        // The Feinstaub entry opens a submenu, and this click opens its live-values page.
        compose.onNodeWithText("Feinstaub-Messwerte").performClick()
        compose.waitForText("Neuester Stand: 15.06.2026 14:32 Uhr")
        listOf("Linnich-Gevenich Garten · Stand: 15.06.2026 14:30 Uhr", "6,8 µg/m³", "9,6 µg/m³", "28,4 #/cm³",
            "Linnich-Gevenich Straße · Stand: 15.06.2026 14:32 Uhr", "7,4 µg/m³", "12,1 µg/m³").forEach(::scrollTo)
    }

    @Test
    fun warningsShowBothSampleWarnings() {
        launchApp()
        compose.openPage("Warnungen")
        listOf(
            "Amtliche UNWETTERWARNUNG vor SCHWEREM GEWITTER mit STARKREGEN für Kreis Düren (Nordrhein-Westfalen)",
            "Gültig vom 15.06.2026 · 16:00:00 Uhr",
            "Datenstand: 15.06.2026 · 14:05:00 Uhr · © Deutscher Wetterdienst",
            "Amtliche WARNUNG vor STURMBÖEN für Kreis Düren (Nordrhein-Westfalen)",
            "Gültig vom 15.06.2026 · 14:00:00 Uhr",
            "Es treten Sturmböen mit Geschwindigkeiten um 70 km/h",
        ).forEach(::scrollTo)
    }

    @Test
    fun forecastShowsTheSampleDays() {
        launchApp()
        compose.openPage("Vorhersage")
        compose.waitForText("Stand: 01.06.2099 04:00")
        // The third day's SunD1 stays at 300 s an hour for 15 hours: 1,25 hours of sunshine.
        listOf("01.06.", "02.06.", "03.06.", "1,2 Std. / 92 %").forEach(::scrollTo)
    }

    @Test
    fun trendAndRadarLoadTheirImages() {
        launchApp()
        compose.openPage("Wettertrend")
        waitForRequest("www.trend-station.example/App/Wettertrend/wettertrend.png")
        // Switching the trend to ECMWF must fetch a second image, and its own recorded request
        // proves the fetch.
        compose.onNodeWithText("ECMWF").performClick()
        waitForRequest("www.trend-station.example/App/Wettertrend/wettertrend_ecmwf.png")
        // Goes back to Home, so that openPage finds the Wetterradar entry in Home's menu.
        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.openPage("Wetterradar")
        waitForRequest("www.radar-station.example/Menue/Wetterradar/Bilder/HX/Kreis_Radar/radar_standort_radius.png")
        compose.waitForText("Stationsstatus: trocken")
        compose.waitForText("Live-Messwert · Regenrate 0,0 l/m²/h")
    }
}
