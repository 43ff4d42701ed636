/*
 * Lists the apps that wrote nutrition records between two epoch-millisecond timestamps, as maps
 * holding packageName and displayName. It checks the nutrition read permission first and fetches
 * the records through the activity's readRecordsPaged. It then reduces the records to unique
 * package names in sorted order and resolves each name to its installed app label.
 */
package app.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.NutritionRecord
import com.obledex.app.MainActivity
import java.time.Instant

suspend fun readNutritionPackages(
    activity: MainActivity,
    startTimestampMs: Long,
    endTimestampMs: Long
): List<Map<String, String>> {
    val client = HealthConnectClient.getOrCreate(activity.applicationContext)
    val permission = HealthPermission.getReadPermission(NutritionRecord::class)
    val granted = client.permissionController.getGrantedPermissions()
    // Throwing here lets the caller report the missing permission as an error instead of returning
    // an empty list.
    if (permission !in granted) {
        throw IllegalStateException("Nutrition read permission is not granted in Health Connect.")
    }

    val startTime = Instant.ofEpochMilli(startTimestampMs)
    val endTime = Instant.ofEpochMilli(endTimestampMs)
    val records = activity.readRecordsPaged(
        client = client,
        recordType = NutritionRecord::class,
        start = startTime,
        end = endTime
    ) as List<NutritionRecord>

    return records
        // Package name of the app each record came from
        .map { record -> record.metadata.dataOrigin.packageName }
        .distinct()
        .sorted()
        .map { packageName ->
            val displayName = try {
                val applicationInfo = activity.packageManager.getApplicationInfo(packageName, 0)
                activity.packageManager.getApplicationLabel(applicationInfo).toString()
            } catch (_: Exception) {
                // If the package cannot be looked up or labelled, the package name doubles as the
                // display name.
                packageName
            }

            mapOf(
                "packageName" to packageName,
                "displayName" to displayName
            )
        }
}
