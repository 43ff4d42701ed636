/*
 * Serves today's nutrition targets as a read-only, single-row cursor built from a JSON snapshot
 * kept in the private "target_sync" preferences. A query checks the URI and arguments, parses the
 * snapshot into the builder's payload keys, and confirms that it describes the current local day
 * and was published within that day up to now. The nutrition values must also be finite and
 * non-negative. Any failed step yields an empty cursor with the requested columns rather than an
 * error, and every write path and call throws.
 */
package com.obledex.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import app.healthconnect.NutritionSnapshotBuilder
import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

class TargetContentProvider : ContentProvider() {
    private fun validateUri(uri: Uri) {
        // Only the exact authority, package name plus ".targets", and the exact path "/v1/today"
        // are accepted.
        val authorityValid = uri.authority == "${context!!.packageName}.targets"
        if (!authorityValid || uri.path != "/v1/today") {
            throw IllegalArgumentException("Unknown target URI")
        }
    }

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        validateUri(uri)
        require(selection == null && selectionArgs == null && sortOrder == null) {
            "Query arguments unsupported"
        }
        // A null projection returns every payload column in the builder's key order.
        val columns = projection?.toList() ?: NutritionSnapshotBuilder.payloadKeys.toList()
        require(columns.all(NutritionSnapshotBuilder.payloadKeys::contains)) {
            "Unknown projection column"
        }
        val cursor = MatrixCursor(columns.toTypedArray())
        val prefs =
            context!!.getSharedPreferences("target_sync", Context.MODE_PRIVATE)
        // No stored snapshot means a cursor with columns but zero rows.
        val payload = prefs.getString("snapshot", null) ?: return cursor
        val snapshot =
            runCatching {
                val json =
                    JSONObject(payload)
                // Every payload key must exist in the JSON, since org.json get throws on a missing
                // key and the whole snapshot is then dropped.
                NutritionSnapshotBuilder.payloadKeys.associateWithTo(linkedMapOf()) { key ->
                    json[key]
                }
            }.getOrNull() ?: return cursor
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        // The day bounds come from the system zone, so on a plain day the end minus the start is
        // 86,400,000 ms, and across a daylight-saving shift it is an hour more or less.
        val expectedDay = now.atZone(zone).toLocalDate()
        // Missing or mistyped values make the snapshot invalid instead of failing the query.
        val dateValid =
            runCatching {
                // Kotlin equality is used, so schema_version parsed as the Integer 1 matches,
                // while 1.0 parsed as a Double does not.
                snapshot["schema_version"] == 1 &&
                    snapshot["date"] == expectedDay.toString() &&
                    snapshot["timezone"] == zone.id &&
                    (snapshot["day_start_ms"] as Number).toLong() ==
                    expectedDay.atStartOfDay(zone).toInstant().toEpochMilli() &&
                    (snapshot["day_end_ms"] as Number).toLong() ==
                    expectedDay.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() &&
                    (snapshot["day_start_ms"] as Number).toLong() <=
                    (snapshot["published_at_ms"] as Number).toLong() &&
                    (snapshot["published_at_ms"] as Number).toLong() <= now.toEpochMilli()
            }.getOrDefault(false)
        val targetsValid =
            dateValid &&
                runCatching {
                    NutritionSnapshotBuilder.nutritionKeys.all { key ->
                        val value = (snapshot[key] as Number).toDouble()
                        // For example, protein 0 passes but calories 0 fails, and NaN or a
                        // non-numeric value fails every key.
                        value.isFinite() && value >= 0 && (key != "calories" || value > 0)
                    }
                }.getOrDefault(false)
        if (dateValid && targetsValid) {
            val values = ArrayList<Any?>(columns.size)
            // Values follow the projection order, not the snapshot's key order.
            columns.forEach { column -> values.add(snapshot[column]) }
            cursor.addRow(values)
        }
        return cursor
    }

    override fun getType(uri: Uri): String {
        validateUri(uri)
        return "vnd.android.cursor.item/vnd.obledex.target.v1"
    }
    override fun insert(
        uri: Uri,
        values: ContentValues?,
    ): Uri? = throw UnsupportedOperationException("Read-only provider")
    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException("Read-only provider")
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException("Read-only provider")
    /**
     * Provider calls are rejected like the write paths.
     */
    override fun call(
        method: String,
        arg: String?,
        extras: Bundle?,
    ): Bundle? = throw UnsupportedOperationException("Read-only provider")
}
