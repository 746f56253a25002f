/*
 * Stores two flags in private shared preferences: whether warning notifications are on and whether
 * their intro was shown, both defaulting to false. The intro is due only while it has not been
 * shown and notifications are still off, so enabling them suppresses it.
 */
package de.renbebex.app.data

import android.content.Context
import android.content.SharedPreferences

object WeatherWarningNotificationSettings {
    private const val PREFERENCES_NAME = "weather_warning_notifications"
    private const val KEY_ENABLED = "notifications_enabled"
    private const val KEY_INTRO_SHOWN = "notification_intro_shown"

    fun isEnabled(context: Context): Boolean {
        return preferences(context).getBoolean(KEY_ENABLED, false)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun shouldShowIntro(context: Context): Boolean {
        return !preferences(context).getBoolean(KEY_INTRO_SHOWN, false) && !isEnabled(context)
    }

    fun markIntroShown(context: Context) {
        preferences(context).edit().putBoolean(KEY_INTRO_SHOWN, true).apply()
    }

    /**
     * Uses the application context, so every caller reaches the same preferences file.
     */
    private fun preferences(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )
    }
}
