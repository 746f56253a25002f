/*
 * Opens the Sonne & Mond page. The sun and moon timeline times must all exist right away, while
 * the lower sections are scrolled to one by one and then checked.
 */
package de.renbebex.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SunMoonPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun exportShowsSunAndMoonTimelinesAndSections() {
        launchApp()
        compose.openPage("Sonne & Mond")
        compose.waitForText("Sonnenlauf")
        listOf("05:19 Uhr", "13:35 Uhr", "21:51 Uhr", "Mondlauf", "04:58 Uhr", "21:40 Uhr")
            .forEach { compose.onNodeWithText(it).assertExists() }
        val list = compose.onNode(hasScrollToNodeAction())
        listOf("Dämmerung", "22:37", "Neumond", "leicht bewölkt", "12.08.2026 (partiell)").forEach {
            // Scrolls with the list node found once above. The following assertExists also fails
            // if the text sits in more than one node.
            list.performScrollToNode(hasText(it))
            compose.onNodeWithText(it).assertExists()
        }
    }
}
