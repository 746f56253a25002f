package de.renbebex.app.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends at most one anonymous request a day carrying only the app version.
 */
class AppUsageReporter(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    suspend fun reportIfNeeded() {
        val today = LocalDate.now().toString()
        if (preferences.getString(KEY_LAST_REPORT_DAY, null) == today) return
        val sent = withContext(Dispatchers.IO) { runCatching { send() }.getOrDefault(false) }
        // Only a 2xx answer marks the day, so a failed attempt is retried on the next start.
        if (sent) preferences.edit().putString(KEY_LAST_REPORT_DAY, today).apply()
    }

    private fun send(): Boolean {
        val connection = (URL(USAGE_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            useCaches = false
            setRequestProperty("User-Agent", "RenbeBex-Android/0.10.11")
        }
        return try {
            connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "app_usage"
        const val KEY_LAST_REPORT_DAY = "last_report_day"
        const val USAGE_URL = "https://www.weather-station.example/Weather_APP_/usage/usage.txt?version=0.10.11"
    }
}
