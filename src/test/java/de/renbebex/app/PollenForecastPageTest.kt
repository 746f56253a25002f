/*
 * Checks the pollen page's region, update times and load levels against the sample root. It also
 * checks the error case: with the server answering 404 the page shows the error, and a retry after
 * the sample root is restored must load the forecast.
 */
package de.renbebex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PollenForecastPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsTheLowlandRegionWithEachPollensValue() {
        launchApp()
        compose.openPage("Pollenflug")
        compose.waitForText("Nordrhein-Westfalen · Rhein.-Westfäl. Tiefland")
        // Both update lines are a single text node joined by a newline, so they are matched as one
        // exact text.
        compose.waitForText("Letzte Aktualisierung: 2026-06-15 11:00 Uhr\nNächste Aktualisierung: 2026-06-16 11:00 Uhr")
        compose.onNodeWithText("Heute").assertExists()
        compose.onNodeWithText("hohe Belastung").assertExists()
        compose.onNodeWithText("1-2").assertExists()
        compose.onNodeWithText("geringe bis mittlere Belastung").assertExists()
    }

    @Test
    fun showsTheErrorAndRetryLoadsTheForecast() {
        withEmptyServerRoot { sampleRoot ->
            launchApp()
            compose.openPage("Pollenflug")
            compose.waitForText("Kein Pollenflug")
            compose.waitForText("Serverantwort: HTTP 404")
            // The root is restored by hand inside the block, so the retry reaches the sample data
            // before withEmptyServerRoot ends.
            stubServer.root = sampleRoot
            compose.onNodeWithText("Erneut versuchen").performClick()
            compose.waitForText("hohe Belastung")
        }
    }
}
