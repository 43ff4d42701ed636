/*
 * Lists the distinct apps that wrote nutrition records within a time window. Nutrition read
 * permission is required first. All records in the window are then read through readRecordsPaged,
 * and each unique package name is paired with a display label from the package manager.
 */
package app.debug.seed

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.NutritionRecord
import com.obledex.app.MainActivity
import java.time.Instant

internal suspend fun loadNutritionOriginApps(
    activity: MainActivity,
    startMillis: Long,
    endMillis: Long,
): List<Map<String, Any?>> {
    val client = HealthConnectClient.getOrCreate(activity.applicationContext)
    val nutritionRead = HealthPermission.getReadPermission(NutritionRecord::class)
    val grantedPermissions = client.permissionController.getGrantedPermissions()

    if (!grantedPermissions.contains(nutritionRead)) {
        throw IllegalStateException(
            "Nutrition read permission is not granted in Health Connect.",
        )
    }

    val records = activity.readRecordsPaged(
        client = client,
        recordType = NutritionRecord::class,
        start = Instant.ofEpochMilli(startMillis),
        end = Instant.ofEpochMilli(endMillis),
    ) as List<NutritionRecord>

    // distinct keeps first-seen order, so apps appear in the order in which their first record was
    // read.
    return records
        .map { record -> record.metadata.dataOrigin.packageName }
        .distinct()
        .map { packageName ->
            mapOf(
                "packageName" to packageName,
                "displayName" to try {
                    val applicationInfo = activity.packageManager.getApplicationInfo(packageName, 0)
                    activity.packageManager.getApplicationLabel(applicationInfo).toString()
                } catch (error: Exception) {
                    // When getApplicationInfo throws for a package, the package name itself
                    // becomes the label, so the entry is still returned.
                    packageName
                },
            )
        }
}
