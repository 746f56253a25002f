/*
 * Walks the app page by page in native graphics mode on a fixed screen size. Each selected page is
 * reached by tapping its menu path from Home, its visible text is printed once it settles, and the
 * whole window is saved as a PNG. Back presses, one per tapped entry, return to Home before the
 * next page, so every path starts from Home's menu. pathTo and HOME_LABELS map each AppPage to
 * those entries.
 */
package de.renbebex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.renbebex.app.ui.AppPage
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn test -Pstart`, see README): runs the app as Android would, opens the pages
 * named in -Dpages (default all) from Home's menu, prints each page's visible text and saves
 * target/screens/<Page>.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The entries a person taps from Home to reach each page. */
    private fun pathTo(page: AppPage): List<String> = when (page) {
        // Home needs no taps, and pages behind a submenu need two entries. Every other page uses
        // its single Home label, and getValue throws for a page listed in neither place.
        AppPage.Home -> emptyList()
        AppPage.DustLiveValues -> listOf("Feinstaub", "Feinstaub-Messwerte")
        AppPage.DustForecasts -> listOf("Feinstaub", "Feinstaub-Vorhersage")
        AppPage.LegalNotice -> listOf("Einstellungen", "Impressum")
        AppPage.PrivacyPolicy -> listOf("Einstellungen", "Datenschutzerklärung")
        else -> listOf(HOME_LABELS.getValue(page))
    }

    @Test
    fun start() {
        val wanted = System.getProperty("pages", "all")
        // A blank value or "all" takes every AppPage in declaration order. Otherwise the names are
        // split at commas and trimmed, so "Radar, Settings" gives Radar then Settings, and valueOf
        // throws on an unknown name.
        val pages = if (wanted.isBlank() || wanted == "all") AppPage.entries
        else wanted.split(',').map { name -> AppPage.valueOf(name.trim()) }
        val scenario = launchApp()
        File("target/screens").mkdirs()
        for (page in pages) {
            val path = pathTo(page)
            path.forEach { label -> compose.openPage(label) }
            val text = waitUntilLoaded()
            println("=== $page ===\n$text\n")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap has the decor view's current size and so covers the activity's whole
                // window.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screens/$page.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            // One back press per tapped entry unwinds the path, and Home's empty path presses
            // nothing. For example, DustForecasts took two taps, so two presses bring the app back
            // to Home.
            repeat(path.size) { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
        }
        scenario.close()
    }

    /** Waits until the text of every open window (the page, then each dialog) stops changing and no loading text shows, then returns it. */
    private fun waitUntilLoaded(): String {
        var previous = ""
        // Runs at most 40 rounds. Each round advances Compose's clock by 500 ms and sleeps 250 ms
        // for work off the main thread. A page that never settles returns its last text after at
        // least 10 seconds of sleep.
        repeat(40) {
            compose.mainClock.advanceTimeBy(500)
            Thread.sleep(250)
            compose.waitForIdle()
            // Reads every root, meaning the page and each open dialog, from the unmerged tree and
            // joins their texts with newlines.
            val current = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().joinToString("\n", transform = ::visibleText)
            // A text counts as settled when it equals the previous round's and shows neither
            // loading word. Because previous starts empty, the first round can only return when
            // the screen has no text at all.
            if (current == previous && !current.contains("geladen") && !current.contains("Lädt")) return current
            previous = current
        }
        return previous
    }

    private fun visibleText(node: SemanticsNode): String {
        // A node's own text and its bracketed content description come first, then its children's
        // texts depth first. Blank parts are dropped, so empty nodes add no lines.
        val own = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" },
        )
        return (own + node.children.map(::visibleText)).filter { it.isNotBlank() }.joinToString("\n")
    }

    private companion object {
        /**
         * Labels of Home's menu entries for the pages that one tap reaches. pathTo uses this map
         * for every page it does not list itself.
         */
        val HOME_LABELS = mapOf(
            AppPage.LiveValues to "Messwerte", AppPage.BodyComfort to "Wohlbefinden",
            AppPage.AgriculturalWeather to "Agrarwetter", AppPage.FireWeather to "Feuerwetter",
            AppPage.DustValues to "Feinstaub", AppPage.WarningValues to "Warnungen",
            AppPage.WeatherReport to "Wetterbericht", AppPage.WeatherBlog to "Wetterblog",
            AppPage.WeatherForecast to "Vorhersage", AppPage.WeatherTrend to "Wettertrend",
            AppPage.PollenForecast to "Pollenflug", AppPage.SunMoonData to "Sonne & Mond",
            AppPage.SolarStorm to "Sonnensturm", AppPage.Radar to "Wetterradar",
            AppPage.DisplaySelection to "Anzeige", AppPage.Settings to "Einstellungen",
        )
    }
}
