/*
 * Stores one RetentionNotificationState as a UTF-8 JSON object in a single file under the app's
 * files directory. write serializes it through toJson and commits it with AtomicFile, read parses
 * it back through fromJson, and delete removes the file. All three share one lock, so calls from
 * different threads of this process run one at a time. A missing file reads as null.
 */
package com.obledex.app

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject

object RetentionNotificationStore {
    private const val directoryName = "retention_notification"
    private const val fileName = "state.json"
    private val lock = Any()

    fun write(context: Context, state: RetentionNotificationState) {
        synchronized(lock) {
            // The directory is created on demand; if mkdirs fails, write throws
            // IllegalStateException before any file is opened.
            val directory = context.filesDir.resolve(directoryName).also { directory ->
                if (!directory.exists() && !directory.mkdirs()) {
                    error("Could not create retention state directory.")
                }
            }
            val atomicFile = AtomicFile(directory.resolve(fileName))
            // The bytes go to a temporary file, and read keeps seeing the previous contents until
            // finishWrite commits.
            val output = atomicFile.startWrite()
            try {
                output.write(toJson(state).toString().toByteArray(Charsets.UTF_8))
                output.flush()
                atomicFile.finishWrite(output)
            } catch (error: Throwable) {
                // failWrite discards the partial output, so the earlier state stays readable; the
                // error is then rethrown.
                atomicFile.failWrite(output)
                throw error
            }
        }
    }

    fun read(context: Context): RetentionNotificationState? = synchronized(lock) {
        val file = context.filesDir.resolve(directoryName).resolve(fileName)
        if (!file.exists()) {
            null
        } else {
            val content = String(AtomicFile(file).readFully(), Charsets.UTF_8)
            // Content that is not valid JSON makes JSONObject throw JSONException to the caller
            // instead of returning null.
            fromJson(JSONObject(content))
        }
    }

    fun delete(context: Context): Boolean = synchronized(lock) {
        // Returns false when there is no file to remove; the directory stays.
        context.filesDir.resolve(directoryName).resolve(fileName).delete()
    }

    private fun toJson(state: RetentionNotificationState): JSONObject = JSONObject().apply {
        put("onboarding_complete", state.onboardingComplete)
        put("suppress_for_health_connect", state.suppressForHealthConnect)
        // Null timestamps are left out. For example, a missing last_sent_at_millis key gives
        // optLong 0, which fromJson turns back into null.
        state.onboardingCompletedAtMillis?.let { put("onboarding_completed_at_millis", it) }
        state.latestMeaningfulLogAtMillis?.let { put("latest_meaningful_log_at_millis", it) }
        state.lastSentAtMillis?.let { put("last_sent_at_millis", it) }
        put("first_no_log_reminder_sent", state.firstNoLogReminderSent)
    }

    // Missing or non-positive timestamps are read back as null.
    private fun fromJson(json: JSONObject): RetentionNotificationState = RetentionNotificationState(
        onboardingComplete = json.optBoolean("onboarding_complete", false),
        suppressForHealthConnect = json.optBoolean("suppress_for_health_connect", false),
        onboardingCompletedAtMillis = json.optLong("onboarding_completed_at_millis").takeIf { it > 0L },
        latestMeaningfulLogAtMillis = json.optLong("latest_meaningful_log_at_millis").takeIf { it > 0L },
        lastSentAtMillis = json.optLong("last_sent_at_millis").takeIf { it > 0L },
        firstNoLogReminderSent = json.optBoolean("first_no_log_reminder_sent", false),
    )
}
