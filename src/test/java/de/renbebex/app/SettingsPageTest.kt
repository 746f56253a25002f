/*
 * Checks that settings survive an activity recreation. These are the dark theme choice, the update
 * check switched off, and a Home section switched on in the Anzeige page, which must then show on
 * Home and stay on. The settings page's header must also have no refresh button.
 */
package de.renbebex.app

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Scrolls the entry into view first, because performClick taps at the node's place on screen.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun themeModeAndUpdateCheckAreKeptAcrossRecreationAndTheHeaderHasNoRefresh() {
        val scenario = launchApp()
        compose.openPage("Einstellungen")
        compose.onNodeWithContentDescription("Aktualisieren").assertDoesNotExist()
        tap("Dunkel")
        // The assertion after recreate expects this single tap to leave the update check off.
        tap("Automatisch nach Updates suchen")
        compose.onNodeWithText("Dunkel").assertIsSelected()
        // recreate rebuilds the activity and its UI, so the page is opened again and the
        // selections must come from what was kept.
        scenario.recreate()
        compose.openPage("Einstellungen")
        compose.onNodeWithText("Dunkel").assertIsSelected()
        compose.onNodeWithText("Automatisch nach Updates suchen").assertIsOff()
    }

    @Test
    fun aSectionSwitchedOnShowsOnHomeAndStaysOn() {
        val scenario = launchApp()
        // Waiting for a Home section's text makes sure Home has loaded before its menu is used.
        compose.waitForText("Gewitterlinie über der Rur")
        compose.openPage("Anzeige")
        tap("Sonnensturm")
        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.waitForText("Polarlicht-Wahrscheinlichkeit: 15 %")
        scenario.recreate()
        compose.waitForText("Polarlicht-Wahrscheinlichkeit: 15 %")
        compose.openPage("Anzeige")
        compose.onNodeWithText("Sonnensturm").assertIsOn()
    }
}
