/*
 * Checks the Sonnensturm page against the sample root: the scales, the solar wind, the polar light
 * chance, one forecast entry's values and the sun image. With the stub server answering 404, both
 * no-data texts must show.
 */
package de.renbebex.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SolarStormPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsScalesWindPolarLightsForecastAndImage() {
        launchApp()
        compose.openPage("Sonnensturm")
        compose.waitForText("Stand: 2026-06-15")
        listOf("R1", "S0", "R2", "S1", "G3", "Sonnenwind: 487 km/s", "Polarlicht-Wahrscheinlichkeit: 15 %")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // onNodeWithText(...).assertExists fails when no node matches and also when several do, so
        // each text must appear in exactly one node.
        listOf("15.06. 15:00", "Kp 5,33", "estimated", "G1").forEach { compose.onNodeWithText(it).assertExists() }
        // The image is the fourth entry and gets its description once decoded.
        compose.onNode(hasScrollToNodeAction()).performScrollToIndex(3)
        // onAllNodes returns an empty list instead of failing, so the wait can poll until the
        // decoded image has its description.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Aktuelles Bild der Sonne")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun showsTheErrorWhenNoSourceAnswers() {
        withEmptyServerRoot {
            launchApp()
            compose.openPage("Sonnensturm")
            compose.waitForText("Keine Sonnensturmdaten")
            compose.waitForText("Keine auswertbaren Sonnensturmdaten vorhanden.")
        }
    }
}
