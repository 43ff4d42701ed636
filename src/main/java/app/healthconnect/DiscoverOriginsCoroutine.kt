/*
 * Runs the nutrition origin lookup on the IO dispatcher and sends the resulting list back over the
 * method channel. Any failure, including the missing-permission exception from
 * readNutritionPackages, becomes a channel error. That error carries a fixed code, the exception
 * message or a fallback text, and the exception's simple class name.
 */
package app.healthconnect

import android.util.Log
import com.obledex.app.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun discoverOrigins(
    result: MethodChannel.Result,
    activity: MainActivity,
    startTimestampMs: Long,
    endTimestampMs: Long
) {
    try {
        val packages = withContext(Dispatchers.IO) {
            readNutritionPackages(
                activity = activity,
                startTimestampMs = startTimestampMs,
                endTimestampMs = endTimestampMs
            )
        }
        result.success(packages)
    } catch (error: Exception) {
        Log.w(activity.logTag, "Failed to discover Health Connect nutrition origins", error)
        result.error(
            "health_connect_origin_read_failed",
            error.message ?: "Unknown Health Connect origin discovery failure.",
            mapOf(
                "exceptionType" to error.javaClass.simpleName
            )
        )
    }
}
