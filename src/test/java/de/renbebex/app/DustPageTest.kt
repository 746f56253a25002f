/*
 * Checks the Feinstaub submenu. The live-values page opens and goes back, and on the forecast page
 * the PM10 image opens in a full-screen view with a close control. With the stub server answering
 * 404, the forecast page must show exactly two copies of the image error text.
 */
package de.renbebex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DustPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun menuOpensLiveValuesAndForecastImagesOpenFullScreen() {
        launchApp()
        compose.openPage("Feinstaub")
        compose.onNodeWithText("Feinstaub-Messwerte").performClick()
        compose.waitForText("Einschätzung der Messwerte")
        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.onNodeWithText("Feinstaub-Vorhersage").performClick()
        // The click below needs the image node to exist, so the test waits up to 15 seconds for
        // the forecast to load first.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithContentDescription("Feinstaub-Vorhersage PM10").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Feinstaub-Vorhersage PM10").performClick()
        // hasText matches the Text property and not the content description, so this checks that
        // the label now also shows as text after the click.
        compose.waitForText("Feinstaub-Vorhersage PM10")
        compose.onNodeWithContentDescription("Vollbild schließen").assertExists()
    }

    @Test
    fun missingForecastImagesShowTheErrorText() {
        withEmptyServerRoot {
            launchApp()
            compose.openPage("Feinstaub")
            compose.onNodeWithText("Feinstaub-Vorhersage").performClick()
            compose.waitUntil(15_000) {
                compose.onAllNodesWithText("Vorhersagebild konnte nicht geladen werden.").fetchSemanticsNodes().size == 2
            }
        }
    }
}
