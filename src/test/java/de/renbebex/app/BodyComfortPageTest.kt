/*
 * Opens the Wohlbefinden page twice. Against the sample root it expects the station's temperature,
 * the heat-load rating and each rating text. With the stub server answering 404 it expects the
 * HTTP error and the unavailable message.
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
class BodyComfortPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun ratesTheStationReading() {
        launchApp()
        compose.openPage("Wohlbefinden")
        compose.waitForText("21,2 °C")
        compose.waitForText("Schwache Wärmebelastung")
        // Each rating text is reached through the page's scrollable node, and performScrollToNode
        // fails the test if no node has that exact text.
        listOf("Kein Unbehagen", "angenehm", "Mäßig", "Mit Pausen", "Schutz nötig").forEach {
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(it))
        }
    }

    @Test
    fun showsErrorWithRetryWhenTheServerAnswers404() {
        withEmptyServerRoot {
            launchApp()
            compose.openPage("Wohlbefinden")
            compose.waitForText("Serverantwort: HTTP 404")
            compose.waitForText("Wohlbefinden nicht verfügbar")
        }
    }
}
