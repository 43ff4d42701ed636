/*
 * Revokes every Health Connect permission this app holds and reports the outcome to Flutter as a
 * boolean. An exception is logged and answered with false, so this call never returns a channel
 * error.
 */
package app.debug.seed

import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import com.obledex.app.MainActivity
import io.flutter.plugin.common.MethodChannel

internal suspend fun revokeHealthPermissions(
    activity: MainActivity,
    callback: MethodChannel.Result,
) {
    try {
        val client = HealthConnectClient.getOrCreate(activity.applicationContext)
        client.permissionController.revokeAllPermissions()
        callback.success(true)
    } catch (error: Exception) {
        Log.w(activity.logTag, "Failed to revoke Health Connect permissions", error)
        callback.success(false)
    }
}
