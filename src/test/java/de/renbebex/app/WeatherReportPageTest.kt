/*
 * Drives the app's UI through the weather report page and the blog page, and waits for texts that
 * the sample server data provides. launchApp, openPage and waitForText bring up the app, switch
 * pages and block until a text appears. Two tests run inside withEmptyServerRoot, where the report
 * request is expected to fail with HTTP 404. The blog test checks the error state inside that
 * block and presses retry only after the block has returned.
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

/** The weather report and the blog, which renders its entries with the report's blocks. */
@RunWith(AndroidJUnit4::class)
class WeatherReportPageTest {
    /**
     * createEmptyComposeRule starts no activity of its own, so each test has to call launchApp
     * before it looks up any node.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun reportShowsTitleBylineAndBlocks() {
        launchApp()
        compose.openPage("Wetterbericht")
        compose.waitForText("Wetterbericht für Gevenich")
        compose.onNodeWithText("Wetterstation Linnich-Gevenich · 15.06.2026 07:30").assertExists()
        compose.onNodeWithText("Heute: Sonne und Wolken").assertExists()
        compose.onNodeWithText("ziehen am Nachmittag kräftige Schauer auf", substring = true).assertExists()
        compose.onNodeWithText("Wetterlage über Mitteleuropa").assertExists()
    }

    @Test
    fun reportFailureShowsTheErrorState() {
        withEmptyServerRoot {
            launchApp()
            compose.openPage("Wetterbericht")
            compose.waitForText("Kein Wetterbericht")
            compose.onNodeWithText("Serverantwort: HTTP 404").assertExists()
        }
    }

    @Test
    fun blogShowsEntriesAndOpensImagesFullScreen() {
        launchApp()
        compose.openPage("Wetterblog")
        compose.waitForText("Gewitterlinie über der Rur")
        compose.onNodeWithText("Wetterblog Gevenich").assertExists()
        compose.onNodeWithText("Aktualisiert: 15.06.2026 09:10").assertExists()
        compose.onNodeWithText("In Gevenich fielen 12,4 l/m²", substring = true).assertExists()
        // The image arrives asynchronously, so the test waits up to 15 seconds for the node with
        // that content description before it presses the full-screen button.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithContentDescription("Gewitterlinie über Linnich").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Bild im Vollbild öffnen").performClick()
        // Once the full-screen view is open, the test expects exactly two nodes carrying this
        // text.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Gewitterlinie über Linnich").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun blogFailureOffersARetryThatLoadsTheBlog() {
        withEmptyServerRoot {
            launchApp()
            compose.openPage("Wetterblog")
            compose.waitForText("Kein Wetterblog")
        }
        // This click runs after withEmptyServerRoot has returned, so the retry is answered from
        // the sample data and the entry heading can appear.
        compose.onNodeWithText("Erneut versuchen").performClick()
        compose.waitForText("Gewitterlinie über der Rur")
    }
}
