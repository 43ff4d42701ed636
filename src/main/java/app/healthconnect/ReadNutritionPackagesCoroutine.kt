package app.healthconnect

import R.g0
import com.obledex.app.MainActivity
import java.time.Instant

suspend fun readNutritionPackages(
    activity: MainActivity,
    startTimestampMs: Long,
    endTimestampMs: Long
): List<Map<String, String>> {
    val client = B.b_2.a(B.c_2.a_3, activity.applicationContext)
    val permission = z1.b_2.k(g0::class)
    val granted = client.d().b()
    // Only the nutrition read permission is checked here, before any records are read.
    if (permission !in granted) {
        throw IllegalStateException("Nutrition read permission is not granted in Health Connect.")
    }

    val startTime = Instant.ofEpochMilli(startTimestampMs)
    val endTime = Instant.ofEpochMilli(endTimestampMs)
    val records = activity.readAllRecords(
        client = client,
        recordClass = g0::class,
        startTime = startTime,
        endTime = endTime
    )

    // Each source package appears once, in sorted order, however many records it wrote.
    return records
        // Package name of the app each record came from
        .map { record -> record.e.c.a }
        .distinct()
        .sorted()
        .map { packageName ->
            val displayName = try {
                val applicationInfo = activity.packageManager.getApplicationInfo(packageName, 0)
                activity.packageManager.getApplicationLabel(applicationInfo).toString()
            } catch (_: Exception) {
                packageName
            }

            mapOf(
                "packageName" to packageName,
                "displayName" to displayName
            )
        }
}
