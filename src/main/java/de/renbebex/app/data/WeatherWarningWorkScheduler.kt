/*
 * Registers or removes one uniquely named periodic job that runs WeatherWarningWorker every 15
 * minutes, the WorkManager minimum, and only while a network connection is available.
 */
package de.renbebex.app.data

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object WeatherWarningWorkScheduler {
    private const val WORK_NAME = "weather_warning_notification_check"

    fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<WeatherWarningWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // KEEP leaves an already enqueued job untouched, so repeated schedule calls neither
        // duplicate it nor restart its period.
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun cancel(context: Context) {
        // Cancels by the same unique name that schedule uses.
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME)
    }
}
