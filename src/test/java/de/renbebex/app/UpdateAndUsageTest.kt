/*
 * Checks the update check and the daily usage report against the stub server. offerVersion points
 * the server at a copy of the sample root whose latest.txt names another version, and restoreRoot
 * sets the sample root back after each test. What was fetched is proven by counts from the stub
 * server's request log, taken relative to a value read before each launch.
 */
package de.renbebex.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateAndUsageTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Read when the test instance is created, before a test swaps the root, and later used to
     * restore it.
     */
    private val sampleRoot = stubServer.root
    private val updateDir = "www.weather-station.example/Weather_APP_/update/"

    @After
    fun restoreRoot() {
        stubServer.root = sampleRoot
    }

    /** A copy of the sample root whose update folder offers this version. */
    private fun offerVersion(version: String) {
        val root = Files.createTempDirectory("update")
        sampleRoot.toFile().copyRecursively(root.toFile())
        // updateDir ends with a slash, so latest.txt is written inside the copy's update folder.
        root.resolve(updateDir + "latest.txt").toFile().writeText(version)
        stubServer.root = root
    }

    private fun requestsTo(prefix: String) = stubServer.requests.count { it.startsWith(prefix) }

    @Test
    fun newerVersionLeadsThroughTheExternalLinkDialogToTheFile() {
        // The test expects 0.10.12 to count as newer than the installed version, so the dialog
        // must appear.
        offerVersion("0.10.12")
        launchApp()
        compose.waitForText("Update verfügbar")
        compose.onNodeWithText("Es gibt eine neue Version: 0.10.12.").assertExists()
        compose.onNodeWithText("Zum Download").performClick()
        compose.waitForText("extern öffnen?", substring = true)
        compose.onNodeWithText("Weiter").performClick()
        // The link is not followed in the test. Robolectric records the started activity, whose
        // intent must view the APK in the update folder over https.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://${updateDir}RenbeBex_0.10.12.apk", intent.dataString)
    }

    @Test
    fun noDialogWithTheCheckOffOrNoNewerVersion() {
        offerVersion("0.10.12")
        // commit writes synchronously, so the check is switched off before the app starts.
        app.getSharedPreferences("app_settings", 0).edit().putBoolean("update_check_enabled", false).commit()
        val before = requestsTo(updateDir)
        // use closes the scenario after the check, so the launch below starts afresh.
        launchApp().use { assertNoUpdateDialog() }
        // With the check off, the launch must make no request under the update folder.
        assertEquals(before, requestsTo(updateDir))

        stubServer.root = sampleRoot
        app.getSharedPreferences("app_settings", 0).edit().clear().commit()
        launchApp()
        // With the preferences cleared and the sample root's version offered, the test waits for
        // four more requests under the update folder, and still no dialog may show.
        compose.waitUntil(15_000) { requestsTo(updateDir) == before + 4 }
        assertNoUpdateDialog()
    }

    @Test
    fun usageIsReportedOnTheFirstStartOfADayOnly() {
        val usage = "www.weather-station.example/Weather_APP_/usage/usage.txt"
        val before = requestsTo(usage)
        launchApp().use {
            compose.waitUntil(15_000) { requestsTo(usage) == before + 1 }
            // Waiting for the stored report day makes sure the first start has recorded its report
            // before the second start.
            compose.waitUntil(15_000) { app.getSharedPreferences("app_usage", 0).contains("last_report_day") }
        }
        // The second start's update check, started with the report, shows that the start has run.
        val updateRequests = requestsTo(updateDir)
        launchApp()
        compose.waitUntil(15_000) { requestsTo(updateDir) == updateRequests + 4 }
        // The second start made no usage request, so the count stays one above its starting value.
        assertEquals(before + 1, requestsTo(usage))
    }

    /**
     * Passes only if the dialog title does not appear within 2 seconds, because waitForText's
     * timeout failure is what runCatching catches.
     */
    private fun assertNoUpdateDialog() =
        assertTrue(runCatching { compose.waitForText("Update verfügbar", timeoutMs = 2_000) }.isFailure)
}
