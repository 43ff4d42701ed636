/*
 * Uploads a pending installation snapshot from a local outbox to
 * `{baseUrl}/installations/snapshot` as gzip-compressed JSON, optionally carrying a Play Integrity
 * token bound to that snapshot. `doWork` uses a process-wide flag to skip runs that overlap
 * another upload, then `uploadSnapshot` reads the outbox and may reschedule a late run by a
 * per-installation delay. Otherwise it builds the attestation, posts, and maps the HTTP status to
 * recording success, rescheduling or a WorkManager retry. The outbox revision read at the start is
 * rechecked before rewriting and before posting, so a newer snapshot stored meanwhile is neither
 * overwritten nor sent stale.
 */
package com.obledex.app

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.healthconnect.InstallationSnapshotOutbox
import app.healthconnect.SnapshotScheduler
import app.healthconnect.SnapshotStore
import app.healthconnect.UploadResponse
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

class InstallationSnapshotUploadWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        // An overlapping run reports success without touching the outbox. The flag lives in the
        // companion object, so it is shared by every worker instance in the process.
        if (!inFlight.compareAndSet(false, true)) return Result.success()
        return try {
            uploadSnapshot()
        } finally {
            // The reset sits in `finally`, so a thrown error cannot leave the flag set and block
            // every later run.
            inFlight.set(false)
        }
    }

    private fun buildAttestation(outbox: InstallationSnapshotOutbox): JSONObject? {
        // Without a cloud project number, no attestation is built and the body omits the field.
        val projectNumber = outbox.cloudProjectNumber ?: return null
        // This is lowercase hex with two digits per byte, e.g. byte 0x0a becomes "0a".
        val payloadSha = MessageDigest
            .getInstance("SHA-256")
            .digest(outbox.payloadJson.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // Binds the integrity token to the exact snapshot being uploaded.
        val requestHash = Base64.encodeToString(
            MessageDigest
                .getInstance("SHA-256")
                .digest(
                    listOf(
                        outbox.installationId.trim(),
                        outbox.platform.trim(),
                        outbox.version.toString(),
                        payloadSha
                    ).joinToString("\n").toByteArray(StandardCharsets.UTF_8)
                ),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )

        val integrityManager = IntegrityManagerFactory.createStandard(applicationContext)
        // `Tasks.await` blocks this background thread. A failed task throws, and `uploadSnapshot`
        // turns that into a retry.
        val provider = Tasks.await(
            integrityManager.prepareIntegrityToken(PrepareIntegrityTokenRequest.builder().setCloudProjectNumber(projectNumber).build())
        )
        val integrityToken = Tasks.await(
            provider.request(StandardIntegrityTokenRequest.builder().setRequestHash(requestHash).build())
        ).token()
        return JSONObject()
            .put("provider", "play_integrity_standard")
            .put("integrity_token", integrityToken)
            .put("request_hash", requestHash)
    }

    private fun uploadSnapshot(): Result {
        val outbox = SnapshotStore.readOutbox(applicationContext) ?: return Result.success()
        val revision = outbox.revision
        return try {
            val now = System.currentTimeMillis()
            // This gives a two-minute grace after the scheduled time. E.g. with `runAtMillis` at
            // 10:00:00, a run at 10:02:01 counts as late.
            val replayCutoff = outbox.runAtMillis + TimeUnit.MINUTES.toMillis(2)
            if (now > replayCutoff && outbox.lateJitterSeconds > 0L) {
                // A bucket of zero falls through to uploading immediately.
                val rolloutDelay = rolloutBucket(outbox)
                if (rolloutDelay > 0L) {
                    val immediate = InstallationSnapshotOutbox.copyWithoutJitter(outbox)
                    // The outbox is rewritten only if its revision still equals the one this run
                    // read. If a newer snapshot arrived, nothing is written or enqueued.
                    val updated = synchronized(SnapshotStore.OUTBOX_LOCK) {
                        if (SnapshotStore.readOutbox(applicationContext)?.revision != revision) {
                            false
                        } else {
                            SnapshotStore.writeOutbox(applicationContext, immediate)
                            true
                        }
                    }
                    if (updated) SnapshotScheduler.enqueueUpload(applicationContext, rolloutDelay)
                    return Result.success()
                }
            }
            val attestation = buildAttestation(outbox)
            // A stop requested during the token wait returns a retry instead of posting.
            if (isStopped) return Result.retry()
            // If the snapshot was replaced while attesting, this data is stale, so the run ends
            // without posting.
            if (SnapshotStore.readOutbox(applicationContext)?.revision != revision) return Result.success()
            val response = postSnapshot(outbox, attestation)

            when (response.statusCode) {
                in 200..299 -> {
                    // On any 2xx, the fingerprint is recorded, the outbox is cleared for this
                    // revision only, and the separate retry unique work is cancelled.
                    SnapshotStore.writeLastSuccess(
                        applicationContext,
                        outbox.contentFingerprint
                    )
                    SnapshotStore.clearOutbox(applicationContext, revision)
                    WorkManager.getInstance(applicationContext).cancelUniqueWork("obledex-installation-snapshot-retry")
                    Result.success()
                }
                // `Retry-After` is clamped to 1 second through 1 day. E.g. 0 becomes 1, and 100000
                // becomes 86400. Returning success leaves WorkManager's own backoff out of it.
                429 -> {
                    SnapshotScheduler.enqueueUpload(
                        applicationContext,
                        response.retryAfterSeconds.coerceIn(1L, 86_400L)
                    )
                    Result.success()
                }
                in 500..Int.MAX_VALUE -> Result.retry()
                else -> {
                    // Any other status, such as 3xx or a 4xx other than 429, is treated as final.
                    // It returns success with the outbox left in place.
                    Log.w(TAG, "Permanent snapshot upload response ${response.statusCode}")
                    Result.success()
                }
            }
        } catch (error: Throwable) {
            Log.w(TAG, "Installation snapshot upload failed", error)
            // Every throwable, including integrity and I/O failures, becomes a retry.
            Result.retry()
        }
    }

    private fun postSnapshot(
        outbox: InstallationSnapshotOutbox,
        attestation: JSONObject?
    ): UploadResponse {
        // The id and platform are quoted, but `payloadJson` is inserted raw, so it must already be
        // valid JSON.
        val body = buildString {
            append('{')
            append("\"installation_id\":")
            append(JSONObject.quote(outbox.installationId))
            append(",\"platform\":")
            append(JSONObject.quote(outbox.platform))
            append(",\"payload\":")
            append(outbox.payloadJson)
            append(",\"version\":")
            append(outbox.version)
            if (attestation != null) {
                append(",\"attestation\":")
                append(attestation.toString())
            }
            append('}')
        }.toByteArray(StandardCharsets.UTF_8)
        // The body is compressed fully in memory, so its exact size is known for fixed-length
        // streaming.
        val compressedBody = ByteArrayOutputStream().use { bytes ->
            GZIPOutputStream(bytes).use { gzip -> gzip.write(body) }
            bytes.toByteArray()
        }
        val connection = URL("${outbox.baseUrl}/installations/snapshot")
            .openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 20_000
            connection.readTimeout = 60_000
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(compressedBody.size)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Content-Encoding", "gzip")
            outbox.debugToken?.let { connection.setRequestProperty(DEBUG_TOKEN_HEADER, it) }
            // This check runs before any bytes are sent. The 503 it reports lands in the 5xx
            // branch of `uploadSnapshot`, which retries.
            if (isStopped) return UploadResponse(SnapshotScheduler.RETRY_DELAY_SECONDS, HttpURLConnection.HTTP_UNAVAILABLE)
            connection.outputStream.use { it.write(compressedBody) }
            // Error statuses come back here as codes rather than exceptions.
            val statusCode = connection.responseCode
            // Only a whole number of seconds is accepted. An HTTP-date or a missing header falls
            // back to `RETRY_DELAY_SECONDS`.
            UploadResponse(
                connection.getHeaderField("Retry-After")
                    ?.trim()
                    ?.toLongOrNull() ?: SnapshotScheduler.RETRY_DELAY_SECONDS,
                statusCode
            )
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TAG = "SnapshotUploadWorker"
        private const val DEBUG_TOKEN_HEADER = "X-ObleDex-Attestation-Debug-Token"

        private val inFlight = AtomicBoolean(false)

        // Deterministic per-installation delay within the late-jitter window.
        private fun rolloutBucket(outbox: InstallationSnapshotOutbox): Long {
            // Including `policyId` means a different policy gives the same installation a
            // different bucket.
            val material = "${outbox.installationId}\n${outbox.policyId}\nlate"
            val digest = MessageDigest
                .getInstance("SHA-256")
                .digest(material.toByteArray(StandardCharsets.UTF_8))
            var value = 0L
            for (index in 0 until Long.SIZE_BYTES) {
                // The first eight digest bytes are folded big-endian into one Long.
                value = (value shl 8) xor (digest[index].toLong() and 0xffL)
            }
            // Masking clears the sign bit, so the result lies in 0 until `lateJitterSeconds`, e.g.
            // 0..599 for 600. The caller only invokes this when `lateJitterSeconds` > 0, so the
            // modulo never divides by zero.
            return (value and Long.MAX_VALUE) % outbox.lateJitterSeconds
        }
    }
}
