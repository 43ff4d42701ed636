/*
 * Bridges a platform-channel request to the Health Connect reader: it runs
 * HealthRecordsReader.read on the IO dispatcher and answers the MethodChannel.Result with the
 * payload map on success, or with a "health_connect_read_failed" error that echoes the requested
 * flags.
 */
package app.healthconnect

import android.util.Log
import com.obledex.app.MainActivity
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在背景 dispatcher 上執行真實 Health Connect 讀取並回傳結果或錯誤。
 *
 * Runs the Health Connect read on the IO dispatcher and reports the result or a structured error.
 */
internal object HealthRecordsReadTask {
    suspend fun run(
        activity: MainActivity,
        result: MethodChannel.Result,
        includeWeightRecords: Boolean,
        includeNutritionRecords: Boolean,
        startTime: Long,
        endTime: Long,
        preferredNutritionSourceIds: String?,
    ) {
    try {
        // withContext suspends this coroutine until the read finishes on the IO pool, so the
        // blocking Health Connect calls stay off the calling thread.
        val payload = withContext(Dispatchers.IO) {
            HealthRecordsReader.read(
                activity = activity,
                startTime = startTime,
                endTime = endTime,
                includeWeightRecords = includeWeightRecords,
                includeNutritionRecords = includeNutritionRecords,
                preferredNutritionSourceIds = preferredNutritionSourceIds,
            )
        }
        result.success(payload)
    } catch (exception: Exception) {
        Log.w(activity.logTag, "Failed to read Health Connect records", exception)
        // A fixed fallback text is used when the exception has no message; a failed permission
        // check in the reader has its own message.
        val message = exception.message ?: "Unknown Health Connect read failure."
        result.error(
            "health_connect_read_failed",
            message,
            mapOf(
                "exceptionType" to exception::class.java.simpleName,
                "includeWeight" to includeWeightRecords,
                "includeNutrition" to includeNutritionRecords,
            ),
        )
    }
    }
}
