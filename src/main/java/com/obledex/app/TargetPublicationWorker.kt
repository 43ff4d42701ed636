/*
 * Decides whether today's target should be published and, if so, publishes it. doWork first runs
 * SnapshotValidationCoroutine on the IO dispatcher with a TargetSnapshotStore, and returns success
 * at once if it yields false. Otherwise it calls BackgroundPublisher.publishToday on the main
 * thread with the same store. A false result, a timeout or any other exception asks WorkManager to
 * retry, while any other cancellation is rethrown.
 */
package com.obledex.app

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import app.debug.seed.BackgroundPublisher
import app.debug.seed.SnapshotValidationCoroutine
import app.debug.seed.TargetSnapshotStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext

class TargetPublicationWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val repository = TargetSnapshotStore(applicationContext)
        @Suppress("UNCHECKED_CAST")
        val shouldPublish = withContext(Dispatchers.IO, SnapshotValidationCoroutine(repository, null) as suspend CoroutineScope.() -> Any?) as Boolean
        if (!shouldPublish) {
            return Result.success()
        }
        return try {
            val published = withContext(Dispatchers.Main.immediate) { BackgroundPublisher.publishToday(applicationContext, repository) }
            if (published) {
                Result.success()
            } else {
                Result.retry()
            }
        } catch (error: TimeoutCancellationException) {
            Result.retry()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w("TargetPublicationWorker", "Could not publish today's target", error)
            Result.retry()
        }
    }
}
