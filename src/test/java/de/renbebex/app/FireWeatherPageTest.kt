/*
 * Opens the Feuerwetter page. Against the sample root, both indices, the Geilenkirchen station
 * line and the weather station's values must appear. With the stub server answering 404, the
 * no-data text and the unavailable message must show.
 */
package de.renbebex.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FireWeatherPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsBothIndicesAndTheStationValues() {
        launchApp()
        compose.openPage("Feuerwetter")
        compose.waitForText("Waldbrandgefahrenindex")
        compose.waitForText("Tag 1: Stufe 2 – geringe Gefahr")
        compose.waitForText("Station Geilenkirchen · Stand: 15.06.2026 05:00 Uhr")
        listOf("Tag 1: Stufe 3 – mittlere Gefahr", "Wetterstation · Stand: 15.06.2026 · 14:35", "18,4 °C", "51 %", "Böe 26,6 km/h", "0,6 mm").forEach {
            // Each value gets its own 15-second retry, because runCatching turns a scroll that
            // finds no node yet into false instead of failing the test.
            compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(it)) }.isSuccess }
        }
    }

    @Test
    fun showsErrorWithRetryWhenTheServerAnswers404() {
        withEmptyServerRoot {
            launchApp()
            compose.openPage("Feuerwetter")
            compose.waitForText("Keine auswertbaren Feuerwetterdaten vorhanden.")
            compose.waitForText("Feuerwetter nicht verfügbar")
        }
    }
}
