/*
 * Robolectric tests for WeatherWarningNotifier, whose update takes the current DWD warnings and
 * decides whether to post, repost or clear a notification. posted() runs one update, reads the
 * texts from the shadow NotificationManager and then cancels everything. That way each assertion
 * sees only what that one update posted, while the notifier still remembers earlier updates.
 * Before each test, warnings are enabled in the settings and POST_NOTIFICATIONS is granted.
 */
package de.renbebex.app.data

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WeatherWarningNotifierTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val notifier = WeatherWarningNotifier(app)
    private val storm = warning("STURMBÖEN", level = 2)
    private val thunder = warning("GEWITTER", level = 1)

    /**
     * Only event, level and end vary between warnings. End defaults to Long.MAX_VALUE so a warning
     * is current unless a test passes an end in the past, such as 1.
     */
    private fun warning(event: String, level: Int, end: Long = Long.MAX_VALUE) =
        DwdWarning("NRW", 1, level, 0, end, "Kreis Düren", "", event, "Amtliche WARNUNG", "", null, null, false)

    /** The texts this update posted; the notification is then swiped away as a user would. */
    private fun posted(vararg warnings: DwdWarning): List<String> {
        notifier.update(warnings.toList())
        return shadowOf(manager).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
            .also { manager.cancelAll() }
    }

    @Before
    fun enableAndPermit() {
        WeatherWarningNotificationSettings.setEnabled(app, true)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    }

    @Test
    fun postsForANewSetOrAHigherLevelOnly() {
        // Expected sequence: a new warning posts, and the same set again posts nothing. A higher
        // level posts again. Adding a second warning makes a new set, whose text names the highest
        // level and the count. The same two warnings in reverse order post nothing.
        assertEquals(listOf("STURMBÖEN · Warnstufe 2"), posted(storm))
        assertEquals(emptyList<String>(), posted(storm))
        assertEquals(listOf("STURMBÖEN · Warnstufe 3"), posted(storm.copy(level = 3)))
        assertEquals(listOf("STURMBÖEN · Warnstufe 2 · 2 Warnungen aktiv"), posted(storm, thunder))
        assertEquals(emptyList<String>(), posted(thunder, storm))
    }

    @Test
    fun aHigherLevelAlertsWhileTheEarlierNotificationIsStillShown() {
        notifier.update(listOf(storm))
        notifier.update(listOf(storm.copy(level = 3)))
        // Both updates end in one notification. The second must not carry FLAG_ONLY_ALERT_ONCE,
        // which would make the rise in level replace the shown notification without alerting.
        assertEquals(0, shadowOf(manager).allNotifications.single().flags and Notification.FLAG_ONLY_ALERT_ONCE)
    }

    @Test
    fun expiredOnlyClearsTheNotificationAndPostsNone() {
        notifier.update(listOf(storm))
        // An expired warning only removes the shown notification. Afterwards the same storm counts
        // as new again and posts.
        assertEquals(emptyList<String>(), posted(storm.copy(end = 1)))
        assertEquals(listOf("STURMBÖEN · Warnstufe 2"), posted(storm))
    }

    @Test
    fun postsNothingWithoutPermissionOrWhenOff() {
        // Without the permission nothing is posted. Because the storm posts once the permission is
        // granted, the refused update did not mark it as seen.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        assertEquals(emptyList<String>(), posted(storm))
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        assertEquals(listOf("STURMBÖEN · Warnstufe 2"), posted(storm))
        WeatherWarningNotificationSettings.setEnabled(app, false)
        // With the setting turned off, even a warning the notifier has not seen posts nothing.
        assertEquals(emptyList<String>(), posted(thunder))
    }
}
