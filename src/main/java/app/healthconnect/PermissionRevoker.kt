/*
 * Revokes every Health Connect permission this app holds and reports the outcome as a boolean on
 * the channel result. The result is true when the revoke call returns, and false when it throws. A
 * failure is logged rather than sent as a channel error.
 */
package app.healthconnect

import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import com.obledex.app.MainActivity
import io.flutter.plugin.common.MethodChannel

/**
 * 撤銷應用於 Health Connect 的讀寫權限。
 *
 * Revokes app Health Connect permissions.
 */
internal object PermissionRevoker {
    suspend fun run(
        activity: MainActivity,
        revokeCallback: MethodChannel.Result,
    ) {
        try {
            HealthConnectClient.getOrCreate(activity.applicationContext).permissionController.revokeAllPermissions()
            revokeCallback.success(true)
        } catch (exception: Exception) {
            Log.w(activity.logTag, "Failed to revoke Health Connect permissions", exception)
            revokeCallback.success(false)
        }
    }
}
