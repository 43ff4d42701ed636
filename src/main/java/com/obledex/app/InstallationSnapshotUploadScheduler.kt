/*
 * Turns a loosely typed argument map into a validated outbox and saves it through the store. It
 * then queues a one-time WorkManager job for InstallationSnapshotUploadWorker that waits until
 * runAtMillis has passed and the network is connected. Staging, follow-up and retry each use a
 * distinct unique work name, so one kind of request does not displace another. All jobs carry the
 * same tag, which lets cancel clear them together with the saved outbox.
 */
package com.obledex.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.json.JSONObject

internal object InstallationSnapshotUploadScheduler {
    private const val uniqueWorkName = "obledex-installation-snapshot-upload"
    private const val workTag = "obledex-installation-snapshot"

    /**
     * Throws before anything is written if a required string is missing or payloadJson is not a
     * JSON object.
     */
    fun stage(context: Context, arguments: Map<*, *>) {
        // A base URL ending in one or more slashes is saved without them.
        val baseUrl = requiredString(arguments, "baseUrl").trimEnd('/')
        val installationId = requiredString(arguments, "installationId")
        val platform = requiredString(arguments, "platform")
        val payloadJson = requiredString(arguments, "payloadJson")
        // The payload is parsed only to validate it, and the original string is the one that is
        // saved.
        JSONObject(payloadJson)
        // Values below 1 are raised to 1 when the outbox is built, and a fractional value
        // truncates, so 2.7 becomes 2.
        val desiredVersion = (arguments["version"] as? Number)?.toInt() ?: 1
        val runAtMillis = (arguments["runAtMillis"] as? Number)?.toLong()
            ?: System.currentTimeMillis()
        val policyId = requiredString(arguments, "policyId")
        // The outbox clamps this to 0..86,400 seconds, so 100,000 is saved as 86,400 and -5 as 0.
        val lateJitterSeconds = (arguments["lateJitterSeconds"] as? Number)?.toInt() ?: 0
        // Zero and negative project numbers count as absent.
        val cloudProjectNumber = (arguments["cloudProjectNumber"] as? Number)
            ?.toLong()
            ?.takeIf { it > 0L }
        val debugToken = (arguments["debugToken"] as? String)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        // The previous outbox is read before the write so the new one can be compared against it.
        val current = InstallationSnapshotOutboxStore.read(context)
        // Each staged snapshot gets a fresh random revision.
        val outbox = InstallationSnapshotOutbox(
            revision = UUID.randomUUID().toString(),
            baseUrl = baseUrl,
            installationId = installationId,
            platform = platform,
            payloadJson = payloadJson,
            version = max(1, desiredVersion),
            runAtMillis = runAtMillis,
            policyId = policyId,
            lateJitterSeconds = lateJitterSeconds.coerceIn(0, 86_400),
            cloudProjectNumber = cloudProjectNumber,
            debugToken = debugToken,
        )
        // The write comes before enqueueing, so a failed write leaves no new job scheduled.
        InstallationSnapshotOutboxStore.write(context, outbox)
        // REPLACE restarts the job only when the policy or the run time changed. For example, the
        // same policyId and runAtMillis gives KEEP, while a runAtMillis moved by one millisecond
        // gives REPLACE. With KEEP, a job that is already pending keeps its old delay, but the
        // file now holds the new payload and revision.
        val replaceExisting = current != null &&
            (current.policyId != outbox.policyId ||
                current.runAtMillis != outbox.runAtMillis)
        enqueue(
            context = context,
            runAtMillis = runAtMillis,
            policy = if (replaceExisting) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            name = uniqueWorkName,
        )
    }

    fun cancel(context: Context) {
        InstallationSnapshotOutboxStore.delete(context)
        WorkManager.getInstance(context).cancelAllWorkByTag(workTag)
    }

    /**
     * Scheduled at the outbox's own run time under a separate name, and a later follow-up replaces
     * one that is still pending.
     */
    fun enqueueFollowUp(context: Context, outbox: InstallationSnapshotOutbox) {
        enqueue(
            context = context,
            runAtMillis = outbox.runAtMillis,
            policy = ExistingWorkPolicy.REPLACE,
            name = "$uniqueWorkName-follow-up",
        )
    }

    /**
     * Putting the revision in the name keeps retries for different revisions apart, while a repeat
     * retry for the same revision replaces the pending one. For example, delaySeconds 30 makes the
     * job eligible 30,000 ms from now.
     */
    fun enqueueRetry(context: Context, revision: String, delaySeconds: Long) {
        enqueue(
            context = context,
            runAtMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delaySeconds),
            policy = ExistingWorkPolicy.REPLACE,
            name = "$uniqueWorkName-retry-$revision",
        )
    }

    private fun enqueue(
        context: Context,
        runAtMillis: Long,
        policy: ExistingWorkPolicy,
        name: String,
    ) {
        // A run time in the past gives zero delay, so the job becomes eligible at once but still
        // waits for the network.
        val delayMillis = max(0L, runAtMillis - System.currentTimeMillis())
        // When the worker asks for a retry, the delay starts at 15 minutes and grows
        // exponentially.
        val request = OneTimeWorkRequest.Builder(InstallationSnapshotUploadWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15L, TimeUnit.MINUTES)
            .addTag(workTag)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(name, policy, request)
    }

    /**
     * Non-string values count as missing, and whitespace-only strings also throw.
     */
    private fun requiredString(arguments: Map<*, *>, key: String): String =
        (arguments[key] as? String)?.trim().orEmpty().ifEmpty {
            throw IllegalArgumentException("$key is required.")
        }
}
