/*
 * Background job that loads the warning snapshot on the IO dispatcher, passes its warnings to the
 * notifier, and reports success or asks WorkManager to retry.
 */
package de.renbebex.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WeatherWarningWorker(
    context: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(context, workerParameters) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        runCatching {
            val repository = DwdWarningRepository(applicationContext)
            val snapshot = repository.load(false)
            // Cached snapshots are skipped, so the notifier only receives freshly loaded warnings.
            if (!snapshot.isFromCache) {
                WeatherWarningNotifier(applicationContext).update(snapshot.feed.warnings)
            }

            Result.success()
        }.getOrElse {
            Result.retry()
        }
    }
}
