/*
 * Reads weight and nutrition records from Health Connect for a millisecond time window and packs
 * them into a map for the Flutter side. Each requested type is first checked against the granted
 * permissions and fails fast with IllegalStateException. Weight records are cut down to the latest
 * reading per local calendar day and turned into plain maps. Nutrition records are passed on as
 * readNutritionRecords returns them. A diagnostics map adds raw counts and sources.
 */
package app.debug.seed

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.WeightRecord
import app.connection.splitOrigins
import com.obledex.app.MainActivity
import java.time.Instant
import java.time.ZoneId

internal suspend fun readHealthRecords(
    activity: MainActivity,
    startMillis: Long,
    endMillis: Long,
    includeWeight: Boolean,
    includeNutrition: Boolean,
    nutritionOriginPackageName: String?,
): Map<String, Any?> {
    val client = HealthConnectClient.getOrCreate(activity.applicationContext)
    // The permissions are fetched once and reused for both type checks.
    val grantedPermissions = client.permissionController.getGrantedPermissions()
    val rawWeightRecords =
        if (!includeWeight) {
            emptyList()
        } else {
            val weightRead = HealthPermission.getReadPermission(WeightRecord::class)
            // A missing weight permission aborts the whole read, even when nutrition alone would
            // have succeeded.
            if (!grantedPermissions.contains(weightRead)) {
                throw IllegalStateException(
                    "Weight read permission is not granted in Health Connect.",
                )
            }
            activity.readRecordsPaged(
                client = client,
                recordType = WeightRecord::class,
                startTime = Instant.ofEpochMilli(startMillis),
                endTime = Instant.ofEpochMilli(endMillis),
            )
        }

    val rawNutritionRecords =
        if (!includeNutrition) {
            // A type that is not requested yields an empty list, so its raw count in diagnostics
            // is zero.
            emptyList()
        } else {
            val nutritionRead = HealthPermission.getReadPermission(NutritionRecord::class)
            if (!grantedPermissions.contains(nutritionRead)) {
                throw IllegalStateException(
                    "Nutrition read permission is not granted in Health Connect.",
                )
            }
            activity.readNutritionRecords(
                client = client,
                startTime = Instant.ofEpochMilli(startMillis),
                endTime = Instant.ofEpochMilli(endMillis),
                nutritionOriginPackageName = nutritionOriginPackageName,
            )
        }

    // Days are split in the device's current time zone. Readings at 23:30 and 00:30 local time
    // fall on two days and both are kept. Readings at 08:00 and 20:00 on the same day keep only
    // the 20:00 one.
    val zoneId = ZoneId.systemDefault()
    val latestWeightRecords =
        rawWeightRecords
            .groupBy { record ->
                Instant.ofEpochMilli(record.time.toEpochMilli()).atZone(zoneId).toLocalDate()
            }
            .values
            .mapNotNull { recordsInDay ->
                recordsInDay.maxByOrNull { record -> record.time.toEpochMilli() }
            }
            .sortedBy { record -> record.time.toEpochMilli() }

    // A weight is a single instant, so dateFrom and dateTo carry the same timestamp.
    val mappedWeightRecords = latestWeightRecords.map { record ->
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
    return mapOf(
        "weightRecords" to mappedWeightRecords,
        "nutritionRecords" to rawNutritionRecords,
        "diagnostics" to mapOf(
            "readPath" to "native_bridge",
            "rawWeightRecordCount" to rawWeightRecords.size,
            "rawNutritionRecordCount" to rawNutritionRecords.size,
            "weightSources" to rawWeightRecords.map { record -> record.metadata.dataOrigin.packageName }.distinct(),
            "nutritionSources" to (nutritionOriginPackageName?.splitOrigins() ?: emptyList()),
            "note" to if (includeNutrition) {
                "Read the latest weight per local day and aggregated nutrition by day via the Android Health Connect client."
            } else {
                "Read the latest weight per local day via the Android Health Connect client."
            },
        ),
    )
}
