/*
 * Checks that the app starts on Home with the Sonnensturm entry and the settings button present.
 * It then opens the radar page from Home's menu and returns through the header's back button.
 */
package de.renbebex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsOnHomeAndOpensAPageAndComesBack() {
        launchApp()
        compose.onNodeWithText("Sonnensturm").assertExists()
        compose.onNodeWithContentDescription("Einstellungen öffnen").assertExists()
        compose.openPage("Wetterradar")
        compose.waitForText("Radius 100 km · Standort Gevenich")
        compose.onNodeWithContentDescription("Zurück").performClick()
        // Seeing the Sonnensturm entry again is the sign that Home is showing once more.
        compose.waitForText("Sonnensturm")
    }
}
