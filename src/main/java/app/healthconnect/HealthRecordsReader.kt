/*
 * Reads weight and nutrition records from Health Connect for an epoch-millisecond window and turns
 * them into a map for the platform channel. Each record type is read only when its flag is set,
 * and only after its read permission is confirmed. A missing permission throws, which aborts the
 * whole read instead of returning partial data. Weight records are reduced to the latest reading
 * per local day and sorted by date. Nutrition records pass through unchanged from the activity's
 * helper, and a diagnostics map reports raw counts and sources.
 */
package app.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.WeightRecord
import com.obledex.app.MainActivity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * 建立真實 Health Connect 讀取結果（讀 weight + nutrition 紀錄、彙總為 weightRecords/nutritionRecords/diagnostics）。
 *
 * Assembles the Health Connect read result (weight + nutrition records folded into
 * weightRecords / nutritionRecords / diagnostics).
 */
internal object HealthRecordsReader {
    suspend fun read(
        activity: MainActivity,
        startTime: Long,
        endTime: Long,
        includeWeightRecords: Boolean,
        includeNutritionRecords: Boolean,
        preferredNutritionSourceIds: String?,
    ): Map<String, Any?> {
    val healthConnectClient = HealthConnectClient.getOrCreate(activity.applicationContext)
    // Granted permissions are fetched once and reused by both per-type checks below.
    val grantedPermissions = healthConnectClient.permissionController.getGrantedPermissions()
    val startInstant = Instant.ofEpochMilli(startTime)
    val endInstant = Instant.ofEpochMilli(endTime)

    val weightRecords =
        if (!includeWeightRecords) {
            emptyList()
        } else {
            // check throws IllegalStateException with the message below, ending the read before
            // any records are fetched for this type.
            check(
                grantedPermissions.contains(
                    HealthPermission.getReadPermission(WeightRecord::class),
                ),
            ) {
                "Weight read permission is not granted in Health Connect."
            }
            // The cast relies on the paged reader returning WeightRecord instances when asked for
            // WeightRecord::class.
            activity.readRecordsPaged(
                healthConnectClient,
                WeightRecord::class,
                startInstant,
                endInstant,
            ) as List<WeightRecord>
        }

    val nutritionRecords =
        if (!includeNutritionRecords) {
            emptyList()
        } else {
            check(
                grantedPermissions.contains(
                    HealthPermission.getReadPermission(NutritionRecord::class),
                ),
            ) {
                "Nutrition read permission is not granted in Health Connect."
            }
            // The list returned here is placed in the payload as-is, with no per-day reduction
            // like the weight records get.
            activity.readNutritionRecords(
                client = healthConnectClient,
                start = startInstant,
                end = endInstant,
                sourceAppId = preferredNutritionSourceIds,
            )
        }

    // Keep only the latest weight record per local day.
    val zoneId = ZoneId.systemDefault()
    val latestWeightByDate = linkedMapOf<LocalDate, WeightRecord>()
    weightRecords.forEach { record ->
        val localDate = record.time.atZone(zoneId).toLocalDate()
        val currentLatest = latestWeightByDate[localDate]
        // Strict greater-than keeps the first-seen record when two share an instant. For example,
        // readings at 07:00 and 21:00 local on one day leave only the 21:00 one.
        if (currentLatest == null || record.time.toEpochMilli() > currentLatest.time.toEpochMilli()) {
            latestWeightByDate[localDate] = record
        }
    }

    // toSortedMap orders entries by LocalDate ascending, whatever order the records were read in.
    // dateFrom and dateTo both hold the single reading instant.
    val weightPayload =
        latestWeightByDate.toSortedMap().values.map { record ->
            mapOf(
                "uuid" to record.metadata.id,
                "dateFrom" to record.time.toEpochMilli(),
                "dateTo" to record.time.toEpochMilli(),
                "weightKg" to record.weight.inKilograms,
                "sourceAppId" to record.metadata.dataOrigin.packageName,
                "sourceName" to record.metadata.dataOrigin.packageName,
                "recordingMethod" to record.metadata.recordingMethod,
            )
        }

    // Counts are taken before the per-day reduction, so rawWeightRecordCount can exceed the number
    // of weightRecords entries. weightSources drops duplicate package names while keeping
    // first-seen order. nutritionSources echoes the requested source ids, not origins read from
    // the records.
    val diagnostics =
        mapOf(
            "readPath" to "native_bridge",
            "rawWeightRecordCount" to weightRecords.size,
            "rawNutritionRecordCount" to nutritionRecords.size,
            "weightSources" to weightRecords.map { record -> record.metadata.dataOrigin.packageName }.toSet().toList(),
            "nutritionSources" to listOfNotNull(preferredNutritionSourceIds),
            "note" to
                if (includeNutritionRecords) {
                    "Read the latest weight per local day and aggregated nutrition by day via the Android Health Connect client."
                } else {
                    "Read the latest weight per local day via the Android Health Connect client."
                },
        )

    return mapOf(
        "weightRecords" to weightPayload,
        "nutritionRecords" to nutritionRecords,
        "diagnostics" to diagnostics,
    )
    }
}
