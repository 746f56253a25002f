/*
 * Posts a single status notification for active weather warnings and withdraws it when none
 * remain. update drops expired warnings, orders the rest and compares a key built from them, plus
 * the top priority, with the values saved by the previous call. It alerts only on a change or an
 * escalation. Both values live in the same preferences file the settings object uses, under
 * separate keys. clear resets them so the next warning alerts again.
 */
package de.renbebex.app.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import de.renbebex.app.MainActivity
import de.renbebex.app.R

class WeatherWarningNotifier(private val context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    fun update(warnings: List<DwdWarning>) {
        if (!WeatherWarningNotificationSettings.isEnabled(appContext)) return

        // Highest priority comes first and ties go by ascending start, so the first element is the
        // one the notification shows.
        val activeWarnings = warnings
            .filter { it.isNotExpired() }
            .sortedWith(compareByDescending<DwdWarning> { it.priority }.thenBy { it.start })
        // Clearing runs before the permission check, so saved state and any posted notification go
        // away even without permission.
        if (activeWarnings.isEmpty()) {
            clear()
            return
        }

        if (!hasNotificationPermission()) return

        val topWarning = activeWarnings.first()
        val currentIds = warningIds(activeWarnings)
        val currentPriority = topWarning.priority
        // For example, with saved ids equal to the current ids, a saved priority of 2 and a
        // current one of 3 notifies, while the same set at 2 stays silent. Missing entries read as
        // null and 0, so a first warning always notifies.
        val previousIds = preferences.getString(KEY_WARNING_IDS, null)
        val previousPriority = preferences.getInt(KEY_HIGHEST_PRIORITY, 0)
        // Alert only for a changed set of warnings or a higher priority.
        val shouldNotify = previousIds.isNullOrBlank() ||
            previousIds != currentIds ||
            currentPriority > previousPriority

        // State is saved even when no alert is shown, so the next call compares against this one.
        preferences.edit()
            .putString(KEY_WARNING_IDS, currentIds)
            .putInt(KEY_HIGHEST_PRIORITY, currentPriority)
            .apply()

        if (shouldNotify) showNotification(topWarning, activeWarnings.size)
    }

    fun clear() {
        preferences.edit()
            .remove(KEY_WARNING_IDS)
            .remove(KEY_HIGHEST_PRIORITY)
            .apply()
        NotificationManagerCompat.from(appContext).cancel(NOTIFICATION_ID)
    }

    private fun hasNotificationPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
    }

    private fun showNotification(warning: DwdWarning, activeWarningCount: Int) {
        ensureChannel()

        val title = "Wetterwarnung aktiv"
        // Falls back from event to headline to a fixed region name when both are blank.
        val eventText = warning.event.takeIf { it.isNotBlank() }
            ?: warning.headline.takeIf { it.isNotBlank() }
            ?: "Kreis Düren"
        val levelText = warningLevelText(warning)
        val extraCountText = if (activeWarningCount > 1) {
            " · $activeWarningCount Warnungen aktiv"
        } else {
            ""
        }
        val body = "$eventText · $levelText$extraCountText"

        val intent = Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_IMMUTABLE is required for pending intents from Android 12 on.
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_warning_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .build()

        // The fixed NOTIFICATION_ID makes every alert replace the previous one, and clear cancels
        // it by the same id.
        NotificationManagerCompat.from(appContext).notify(NOTIFICATION_ID, notification)
    }

    private fun ensureChannel() {
        val manager = appContext.getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Wetterwarnungen",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Benachrichtigung bei neuen oder höheren Wetterwarnungen" }
        )
    }

    /**
     * For example, two warnings give "type:start:event:headline|type:start:event:headline" from
     * each field's string form. Level and priority are not part of the key, so a level change
     * alone is caught only by the priority comparison.
     */
    private fun warningIds(warnings: List<DwdWarning>): String {
        return warnings.joinToString(separator = "|") { warning ->
            listOf(
                warning.type,
                warning.start,
                warning.event,
                warning.headline
            ).joinToString(separator = ":")
        }
    }

    private fun warningLevelText(warning: DwdWarning): String {
        return when {
            // Order matters: the preliminary flag wins over any level, and 50 and 51 are reached
            // only after the 1..4 range is ruled out.
            warning.isPreliminary -> "Vorabinformation"
            warning.level in 1..4 -> "Warnstufe ${warning.level}"
            warning.level == 50 -> "Vorabinformation"
            warning.level == 51 -> "Vorabinformation Unwetter"
            else -> "Warnstufe ${warning.level}"
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "weather_warning_notifications"
        const val CHANNEL_ID = "weather_warnings"
        const val NOTIFICATION_ID = 2001
        const val KEY_WARNING_IDS = "warning_ids"
        const val KEY_HIGHEST_PRIORITY = "highest_priority"
    }
}
