package com.obledex.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Runs the retention check that RetentionNotificationScheduler enqueues: posts at most one
 * reminder per stored state, and re-enqueues itself for the due time when one isn't due yet.
 */
class RetentionNotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        val state = RetentionNotificationStore.read(applicationContext) ?: return Result.success()
        if (!state.onboardingComplete || state.suppressForHealthConnect) return Result.success()
        val now = System.currentTimeMillis()
        val latestLog = state.latestMeaningfulLogAtMillis
        if (latestLog == null) {
            // With no meaningful log yet, the first reminder goes out once, a day after
            // onboarding completed.
            if (state.firstNoLogReminderSent) return Result.success()
            val completedAt = state.onboardingCompletedAtMillis ?: return Result.success()
            remindWhenDue(completedAt + REMINDER_DELAY_MILLIS, now) { state.copy(firstNoLogReminderSent = true) }
        } else {
            // One reminder per meaningful log: staging clears lastSentAtMillis when a newer log
            // arrives.
            if (state.lastSentAtMillis != null) return Result.success()
            remindWhenDue(latestLog + REMINDER_DELAY_MILLIS, now) { state.copy(lastSentAtMillis = now) }
        }
        return Result.success()
    }

    // Before dueAt the check is enqueued again for that time; from then on the reminder is posted
    // and the state that records it is stored.
    private fun remindWhenDue(dueAt: Long, now: Long, sent: () -> RetentionNotificationState) {
        if (now < dueAt) {
            RetentionNotificationScheduler.enqueue(applicationContext, dueAt - now)
            return
        }
        showReminder()
        RetentionNotificationStore.write(applicationContext, sent())
    }

    private fun showReminder() {
        val notifications = NotificationManagerCompat.from(applicationContext)
        notifications.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(applicationContext.getString(R.string.retention_notification_channel_name))
                .build()
        )
        val intent = Intent(applicationContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val contentIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(applicationContext.getString(R.string.retention_notification_title))
            .setContentText(applicationContext.getString(R.string.retention_notification_text))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        // Posting is a no-op when the user has not granted notifications.
        notifications.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        internal const val NOTIFICATION_ID = 7000
        private const val CHANNEL_ID = "obledex-retention"
        private val REMINDER_DELAY_MILLIS = TimeUnit.HOURS.toMillis(24)
    }
}
