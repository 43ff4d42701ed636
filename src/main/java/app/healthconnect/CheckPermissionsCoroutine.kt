/*
 * Tells the Flutter side whether the app holds Health Connect read access for weight and nutrition
 * records. It fetches the granted set once and tests both read permissions against it. Any
 * exception is logged and answered as a successful "error" string, not a channel error.
 */
package app.healthconnect

import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.WeightRecord
import com.obledex.app.MainActivity
import io.flutter.plugin.common.MethodChannel

suspend fun checkPermissions(
    activity: MainActivity,
    result: MethodChannel.Result
) {
    try {
        val client = HealthConnectClient.getOrCreate(activity.applicationContext)
        // Permissions currently granted to the app
        val granted = client.permissionController.getGrantedPermissions()
        // Read permission strings for the two record types
        val readWeight = HealthPermission.getReadPermission(WeightRecord::class)
        val readNutrition = HealthPermission.getReadPermission(NutritionRecord::class)
        result.success(
            when {
                readWeight in granted && readNutrition in granted -> "granted"
                // This branch only means neither permission is in the granted set, so a refusal
                // and a request never made look the same.
                readWeight !in granted && readNutrition !in granted -> "notRequested"
                else -> "partial"
            }
        )
    } catch (error: Exception) {
        Log.w(activity.logTag, "Failed to read Health Connect permissions", error)
        result.success("error")
    }
}
