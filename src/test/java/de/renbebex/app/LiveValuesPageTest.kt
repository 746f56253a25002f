/*
 * Opens the Messwerte page. Against the sample root it expects the station reading, including
 * values that need scrolling. With the stub server answering 404 it expects the error and the
 * retry text, and afterwards the header's refresh must load the reading again.
 */
package de.renbebex.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LiveValuesPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsTheStationReading() {
        launchApp()
        compose.openPage("Messwerte")
        compose.waitForText("Stand: 15.06.2026 · 14:35")
        compose.waitForText("18,4 °C")
        compose.waitForText("9,7 °C")
        listOf("1016,4 hPa", "WSW", "247°", "38,2 mm", "612 W/m²", "5,4", "2,7 mm").forEach {
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(it))
        }
    }

    @Test
    fun showsErrorWithRetryWhenTheServerAnswers404AndTheHeaderRefreshReloads() {
        withEmptyServerRoot {
            launchApp()
            compose.openPage("Messwerte")
            compose.waitForText("Serverantwort: HTTP 404")
            compose.waitForText("Messwerte nicht verfügbar")
            compose.waitForText("Erneut versuchen")
        }
        // withEmptyServerRoot has already put the sample root back when it returned, so this
        // refresh reaches the sample data and must bring back 18,4 °C.
        compose.onNodeWithContentDescription("Aktualisieren").performClick()
        compose.waitForText("18,4 °C")
    }
}
