/*
 * Checks the warning intro shown at start and what each answer leads to. A granted notification
 * permission enables warnings and enqueues the unique work weather_warning_notification_check,
 * which posts a notification once its constraints are met. Switching warnings off cancels that
 * work and clears the notification. A denial or the Später button leaves warnings off, and in each
 * case the intro must not come back on a new launch.
 */
package de.renbebex.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import de.renbebex.app.data.WeatherWarningNotificationSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.PermissionsRequest

@RunWith(AndroidJUnit4::class)
class WarningNotificationsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Read anew on each access from Robolectric's shadow of the notification manager, so polling
     * sees newly posted notifications.
     */
    private val notifications: List<Notification>
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * get blocks until the list is ready, and the list is empty when nothing was enqueued under
     * that name.
     */
    private fun warningWork(): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("weather_warning_notification_check").get()

    /**
     * Installs WorkManager's test instance for the app before each test, so that warningWork and
     * the test driver see the app's work.
     */
    @Before
    fun useTestWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    /** Taps "Warnungen einschalten" in the intro and answers Android's permission request. */
    private fun enableFromIntro(grant: Boolean): Pair<ActivityScenario<MainActivity>, PermissionsRequest> {
        // markIntroShown = false leaves the intro unmarked, which launchApp would otherwise mark
        // as shown.
        val scenario = launchApp(markIntroShown = false)
        compose.waitForText("Neu: Unwetterwarnungen")
        compose.onNodeWithText("Warnungen einschalten").performClick()
        // onActivity runs its block before returning, so request is set by the time it is
        // returned.
        lateinit var request: PermissionsRequest
        scenario.onActivity { activity ->
            request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())
            // The permission dialog does not show in the test, so the grant is set on the shadow
            // app and the result is handed to the activity directly.
            if (grant) shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
        compose.waitForIdle()
        return scenario to request
    }

    private fun assertIntroGoneForGood(scenario: ActivityScenario<MainActivity>) {
        compose.onNodeWithText("Neu: Unwetterwarnungen").assertDoesNotExist()
        scenario.close()
        // A fresh launch that again leaves the intro unmarked must still not show it, which proves
        // the answer itself was stored.
        launchApp(markIntroShown = false)
        // Waits for Home's Warnungen entry, so the intro's absence is checked after Home has
        // drawn.
        compose.waitForText("Warnungen")
        compose.onNodeWithText("Neu: Unwetterwarnungen").assertDoesNotExist()
    }

    @Test
    fun grantSchedulesTheWorkerWhichNotifiesAndDisablingStopsIt() {
        val (scenario, _) = enableFromIntro(grant = true)
        assertTrue(WeatherWarningNotificationSettings.isEnabled(app))
        val work = warningWork().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        // The test driver lets the enqueued work run by marking its constraints met. Its
        // notification text then comes from the sample warnings.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        compose.waitUntil(15_000) { notifications.isNotEmpty() }
        assertEquals(
            "SCHWERES GEWITTER mit STARKREGEN · Warnstufe 3 · 2 Warnungen aktiv",
            notifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
        )

        // setWarningNotificationsEnabledAction returns a function that takes the new state, and
        // calling it with false switches warnings off.
        scenario.onActivity { setWarningNotificationsEnabledAction(it)(false) }
        assertEquals(WorkInfo.State.CANCELLED, warningWork().single().state)
        assertTrue(notifications.isEmpty())
        assertIntroGoneForGood(scenario)
    }

    @Test
    fun denialKeepsThemOffWithoutAskingAgain() {
        val (scenario, request) = enableFromIntro(grant = false)
        // The same request object means no second permission request followed the denial.
        scenario.onActivity { assertSame(request, shadowOf(it).lastRequestedPermission) }
        assertFalse(WeatherWarningNotificationSettings.isEnabled(app))
        assertTrue(warningWork().isEmpty())
        assertIntroGoneForGood(scenario)
    }

    @Test
    fun laterOnlyHidesTheIntro() {
        val scenario = launchApp(markIntroShown = false)
        compose.waitForText("Neu: Unwetterwarnungen")
        compose.onNodeWithText("Später").performClick()
        compose.waitForIdle()
        // Null means the Später button asked for no permission at all.
        scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        assertFalse(WeatherWarningNotificationSettings.isEnabled(app))
        assertIntroGoneForGood(scenario)
    }
}
