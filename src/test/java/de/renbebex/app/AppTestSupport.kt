package de.renbebex.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.renbebex.app.data.WeatherWarningNotificationSettings
import java.nio.file.Paths
import org.robolectric.Robolectric
import stubs.StubServer

/** The servers' stand-in, started once per test JVM on the sample root. */
val stubServer: StubServer by lazy {
    StubServer(Paths.get(System.getProperty("stubs.root"))).also { it.start() }
}

/** Starts MainActivity as Android would, after the host's part: the providers and the servers. */
fun launchApp(markIntroShown: Boolean = true): ActivityScenario<MainActivity> {
    stubServer
    Robolectric.setupContentProvider(InitializationProvider::class.java, "de.renbebex.app.androidx-startup")
    if (markIntroShown) {
        WeatherWarningNotificationSettings.markIntroShown(ApplicationProvider.getApplicationContext())
    }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Taps the last entry with this text: Home's menu comes after its sections. */
fun ComposeTestRule.openPage(label: String) {
    onAllNodesWithText(label).onLast().performScrollTo().performClick()
    waitForIdle()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    waitUntil(timeoutMs) {
        onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }
}
