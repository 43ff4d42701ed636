/*
 * Runs the Health Connect read on the IO dispatcher and answers one Flutter method-channel call
 * with the result. The map built by readHealthRecords is passed to success. Any Exception becomes
 * an error reply that carries the include flags, so the caller can see which data types it asked
 * for.
 */
package app.debug.seed

import android.util.Log
import com.obledex.app.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readHealthRecordsTask(
    callback: MethodChannel.Result,
    activity: MainActivity,
    includeWeight: Boolean,
    includeNutrition: Boolean,
    startMillis: Long,
    endMillis: Long,
    nutritionOriginPackageName: String?,
) {
    try {
        // withContext suspends until the IO work returns, so success or error is sent from the
        // calling coroutine's context and not from the IO pool.
        val payload = withContext(Dispatchers.IO) {
            readHealthRecords(
                activity = activity,
                startMillis = startMillis,
                endMillis = endMillis,
                includeWeight = includeWeight,
                includeNutrition = includeNutrition,
                nutritionOriginPackageName = nutritionOriginPackageName,
            )
        }
        callback.success(payload)
    } catch (error: Exception) {
        Log.w(activity.logTag, "Failed to read Health Connect records", error)
        // Missing permissions arrive here as IllegalStateException, and exceptionType lets the
        // Dart side tell them apart from other failures.
        callback.error(
            "health_connect_read_failed",
            error.message ?: "Unknown Health Connect read failure.",
            mapOf(
                "exceptionType" to error::class.java.simpleName,
                "includeWeight" to includeWeight,
                "includeNutrition" to includeNutrition,
            ),
        )
    }
}
