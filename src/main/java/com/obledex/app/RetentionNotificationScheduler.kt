/*
 * Saves the retention notification inputs from an argument map and schedules a single check job
 * that runs RetentionNotificationWorker. Every enqueue uses REPLACE under one unique name, so at
 * most one check is pending and each call resets its delay. cancel removes the saved state, the
 * pending jobs and the notification posted under the worker's ID.
 */
package com.obledex.app

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlin.math.max

internal object RetentionNotificationScheduler {
    private const val uniqueWorkName = "obledex-retention-notification-check"
    private const val workTag = "obledex-retention-notification"

    fun stage(context: Context, arguments: Map<*, *>) {
        // The previous state is read first so the last-sent time and the first-reminder flag carry
        // over when staging again.
        val previous = RetentionNotificationStore.read(context)
        // A missing or non-numeric value becomes null, and null matches a previous null. So
        // previous null with latest null keeps lastSentAtMillis, while previous 1000 with latest
        // 2000 drops it.
        val latest = (arguments["latestMeaningfulLogAtMillis"] as? Number)?.toLong()
        // The last-sent time is kept only while the latest meaningful log is unchanged.
        RetentionNotificationStore.write(
            context,
            RetentionNotificationState(
                onboardingComplete = arguments["onboardingComplete"] as? Boolean ?: false,
                suppressForHealthConnect = arguments["suppressForHealthConnect"] as? Boolean
                    ?: false,
                onboardingCompletedAtMillis = (arguments["onboardingCompletedAtMillis"] as? Number)
                    ?.toLong(),
                latestMeaningfulLogAtMillis = latest,
                lastSentAtMillis = previous?.lastSentAtMillis
                    ?.takeIf { previous.latestMeaningfulLogAtMillis == latest },
                firstNoLogReminderSent = previous?.firstNoLogReminderSent ?: false,
            ),
        )
        // Zero delay asks for an immediate check and replaces any pending one.
        enqueue(context, 0L)
    }

    fun cancel(context: Context) {
        RetentionNotificationStore.delete(context)
        WorkManager.getInstance(context).cancelAllWorkByTag(workTag)
        NotificationManagerCompat.from(context).cancel(RetentionNotificationWorker.NOTIFICATION_ID)
    }

    /**
     * A negative delay is clamped to zero, and any pending check is discarded in favour of this
     * one.
     */
    fun enqueue(context: Context, delayMillis: Long) {
        val request = OneTimeWorkRequest.Builder(RetentionNotificationWorker::class.java)
            .setInitialDelay(max(0L, delayMillis), TimeUnit.MILLISECONDS)
            .addTag(workTag)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            uniqueWorkName,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }
}
