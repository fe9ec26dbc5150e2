/*
 * Runs a background push check through WorkManager. Each run first primes the cursor and then
 * pulls once. If either step throws, the run logs a warning and asks for a retry. The companion
 * enqueues a single job under a fixed name every fifteen minutes, but only while a network
 * connection is available, and sync schedules or cancels that job according to the registrar's
 * enabled flag.
 */
package ir.quanevik.app.data

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * بررسی دوره‌ای اعلان‌ها: ابتدا مکان‌نما آماده می‌شود و سپس یک‌بار اعلان‌ها دریافت می‌شوند.
 */
class PushWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // اگر هر مرحله شکست بخورد، هشدار در لاگ ثبت و [Result.retry] برگردانده می‌شود.
        try {
            // Priming must succeed before pulling, so a failed prime ends the run without
            // attempting the pull.
            PushCore.primeCursor(applicationContext)
        } catch (e: Exception) {
            Log.w(TAG, "بررسی دوره\u200cای اعلان شکست خورد", e)
            return Result.retry()
        }
        try {
            PushCore.pullOnce(applicationContext)
        } catch (e: Exception) {
            Log.w(TAG, "بررسی دوره\u200cای اعلان شکست خورد", e)
            return Result.retry()
        }
        return Result.success()
    }

    companion object {
        private const val TAG = "PushWorker"
        private const val NAME = "ih_push_poll"
        fun schedule(context: Context) {
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
            val req = PeriodicWorkRequest.Builder(PushWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // The KEEP policy leaves an already enqueued job untouched, so repeated sync calls do
            // not reset its schedule.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        }
        fun cancel(context: Context) { WorkManager.getInstance(context).cancelUniqueWork(NAME) }
        fun sync(context: Context) {
            if (PushRegistrar.isEnabled(context)) schedule(context) else cancel(context)
        }
    }
}
