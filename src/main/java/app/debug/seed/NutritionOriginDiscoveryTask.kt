/*
 * Answers a Flutter method-channel call with the nutrition origin apps found in a time window,
 * running the lookup on the IO dispatcher. Failures, including a missing permission, are logged
 * and returned as a channel error that carries the exception's class name.
 */
package app.debug.seed

import android.util.Log
import com.obledex.app.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun discoverNutritionOrigins(
    callback: MethodChannel.Result,
    activity: MainActivity,
    startMillis: Long,
    endMillis: Long,
) {
    try {
        val origins = withContext(Dispatchers.IO) {
            loadNutritionOriginApps(
                activity = activity,
                startMillis = startMillis,
                endMillis = endMillis,
            )
        }
        callback.success(origins)
    } catch (error: Exception) {
        Log.w(activity.logTag, "Failed to discover Health Connect nutrition origins", error)
        // This error code differs from the read task's code, so the Dart side can tell which
        // request failed.
        callback.error(
            "health_connect_origin_read_failed",
            error.message ?: "Unknown Health Connect origin discovery failure.",
            mapOf("exceptionType" to error::class.java.simpleName),
        )
    }
}
