package de.renbebex.app

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.renbebex.app.data.WeatherWarningNotificationSettings
import java.io.Closeable
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.robolectric.Robolectric
import stubs.StubServer

/**
 * The servers' stand-in on the sample root. Robolectric loads this class once per sandbox, and the
 * JVM has one port 443, so a new sandbox's server replaces the one an earlier sandbox started.
 */
val stubServer: StubServer by lazy {
    (System.getProperties()["stubs.server"] as? Closeable)?.close()
    // A fresh install: no images that Coil cached on disk (in the JVM's temp folder) in an earlier run.
    File(System.getProperty("java.io.tmpdir"), "coil3_disk_cache").deleteRecursively()
    StubServer(Paths.get(System.getProperty("stubs.root"))).also { server ->
        server.start()
        System.getProperties()["stubs.server"] = Closeable { server.stop() }
    }
}

/** Runs block while the stand-in answers 404 for everything, then serves the sample root again. */
fun withEmptyServerRoot(block: (sampleRoot: Path) -> Unit) {
    val sampleRoot = stubServer.root
    stubServer.root = Files.createTempDirectory("empty")
    try {
        block(sampleRoot)
    } finally {
        stubServer.root = sampleRoot
    }
}

/** Starts MainActivity as Android would, after the host's part: the providers and the servers. */
fun launchApp(markIntroShown: Boolean = true): ActivityScenario<MainActivity> {
    stubServer
    Robolectric.setupContentProvider(InitializationProvider::class.java, "de.renbebex.app.androidx-startup")
    if (markIntroShown) {
        WeatherWarningNotificationSettings.markIntroShown(ApplicationProvider.getApplicationContext())
    }
    // Native graphics look up java.nio classes on first use; that first use happens here, on the
    // main thread, and not on an image loader's thread, where the lookup fails and aborts the JVM.
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
    // Robolectric makes a new Application per test, but lifecycle keeps the first one here.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * Clicks the last entry with this text (Home's menu comes after its sections) through its click
 * action: Home's sections load meanwhile and move the menu, so a tap at the entry's place can miss.
 */
fun ComposeTestRule.openPage(label: String) {
    onAllNodesWithText(label).onLast().performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    waitUntil(timeoutMs) {
        onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }
}
