/*
 * Saves a single pending snapshot outbox as one JSON file in the app's private files directory.
 * Writes go through AtomicFile, so a write that fails partway leaves the previous copy intact.
 * Every operation holds the same lock. The revision-checked delete and replace call read and write
 * while already holding that lock, which works because JVM monitors are reentrant. The revision
 * acts as a compare-and-swap token: a holder of an older outbox can change the file only if no
 * newer staging has overwritten it since.
 */
package com.obledex.app

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject

internal object InstallationSnapshotOutboxStore {
    private const val directoryName = "installation_snapshot_upload"
    private const val fileName = "outbox.json"
    private val lock = Any()

    fun write(context: Context, outbox: InstallationSnapshotOutbox) {
        synchronized(lock) {
            val directory = context.filesDir.resolve(directoryName)
            // A directory that cannot be created aborts before any write, leaving the stored
            // outbox untouched.
            if (!directory.exists() && !directory.mkdirs()) {
                throw IllegalStateException(
                    "Could not create installation snapshot outbox directory.",
                )
            }
            val destination = AtomicFile(directory.resolve(fileName))
            val bytes = toJson(outbox).toString().toByteArray(Charsets.UTF_8)
            val stream = destination.startWrite()
            try {
                stream.write(bytes)
                stream.flush()
                destination.finishWrite(stream)
            } catch (error: Throwable) {
                // failWrite discards the partial new file and keeps the old contents, and the
                // error is rethrown so the caller sees that saving failed.
                destination.failWrite(stream)
                throw error
            }
        }
    }

    fun read(context: Context): InstallationSnapshotOutbox? {
        synchronized(lock) {
            val file = context.filesDir.resolve(directoryName).resolve(fileName)
            if (!file.exists()) {
                return null
            }
            // Malformed or truncated JSON throws here instead of returning null, and fromJson
            // throws as well when a required key is missing.
            val payload = JSONObject(String(AtomicFile(file).readFully(), Charsets.UTF_8))
            return fromJson(payload)
        }
    }

    fun delete(context: Context) {
        synchronized(lock) {
            context.filesDir.resolve(directoryName).resolve(fileName).delete()
        }
    }

    fun deleteIfRevision(context: Context, revision: String): Boolean {
        synchronized(lock) {
            // The read happens inside the held lock, so no other write can land between the
            // revision check and the delete.
            val current = read(context) ?: return false
            if (current.revision != revision) {
                return false
            }
            // Returns File.delete's result, so false can also mean the file could not be removed.
            return context.filesDir.resolve(directoryName).resolve(fileName).delete()
        }
    }

    fun replaceIfRevision(
        context: Context,
        revision: String,
        replacement: InstallationSnapshotOutbox,
    ): Boolean {
        synchronized(lock) {
            val current = read(context) ?: return false
            if (current.revision != revision) {
                return false
            }
            write(context, replacement)
            return true
        }
    }

    private fun toJson(value: InstallationSnapshotOutbox): JSONObject = JSONObject().apply {
        put("revision", value.revision)
        put("base_url", value.baseUrl)
        put("installation_id", value.installationId)
        put("platform", value.platform)
        put("payload_json", value.payloadJson)
        put("version", value.version)
        put("run_at_millis", value.runAtMillis)
        put("policy_id", value.policyId)
        put("late_jitter_seconds", value.lateJitterSeconds)
        // Absent optional values are left out instead of being written as null, which matches the
        // has and optString checks in fromJson.
        value.cloudProjectNumber?.let { put("cloud_project_number", it) }
        value.debugToken?.let { put("debug_token", it) }
    }

    private fun fromJson(json: JSONObject): InstallationSnapshotOutbox = InstallationSnapshotOutbox(
        revision = json.getString("revision"),
        baseUrl = json.getString("base_url"),
        installationId = json.getString("installation_id"),
        platform = json.getString("platform"),
        payloadJson = json.getString("payload_json"),
        version = json.getInt("version"),
        runAtMillis = json.getLong("run_at_millis"),
        policyId = json.getString("policy_id"),
        lateJitterSeconds = json.optInt("late_jitter_seconds", 0),
        cloudProjectNumber = if (json.has("cloud_project_number")) {
            // The key is read only when present, so an outbox saved without a project number comes
            // back with null.
            json.getLong("cloud_project_number")
        } else {
            null
        },
        debugToken = json.optString("debug_token").ifBlank { null },
    )
}
