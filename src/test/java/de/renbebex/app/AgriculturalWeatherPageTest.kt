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
class AgriculturalWeatherPageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun scrollTo(text: String) = compose.waitUntil(15_000) {
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test
    fun showsSoilDriftAndForecastWindows() {
        launchApp()
        compose.openPage("Agrarwetter")
        compose.waitForText("Stand: 15.06.2026 · 14:35")
        compose.waitForText("Boden befahrbar")
        compose.waitForText("17,9 °C")
        scrollTo("Blattfeuchte")
        compose.waitForText("3 / 15")
        scrollTo("Abdrift: erhöhtes Risiko")
        compose.waitForText("Aktueller Wind: 14,2 km/h")
        scrollTo("Nächstes Spritzfenster")
        compose.waitForText(", 06–10 Uhr", substring = true)
        scrollTo("Nächstes Heuwetter")
        scrollTo("Ungünstig für Heu")
    }

    @Test
    fun showsErrorWithRetryWhenTheServerAnswers404() {
        withEmptyServerRoot {
            launchApp()
            compose.openPage("Agrarwetter")
            compose.waitForText("Serverantwort: HTTP 404")
            compose.waitForText("Agrarwetter nicht verfügbar")
            compose.waitForText("Erneut versuchen")
        }
    }
}
