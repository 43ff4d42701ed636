/*
 * Seeds Health Connect with a made-up daily weight series and daily meal records over a local-date
 * window, then reports counts over a Flutter method channel. run clears existing weight and
 * nutrition records in the window, builds one weight record per seeded day and one nutrition
 * record per meal entry per day, inserts them in batches, and answers the callback with a counts
 * map or an error code.
 */
package app.healthconnect

import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import com.obledex.app.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.time.Instant
import java.time.ZoneId

class SeedHealthDataAction(
    private val activity: MainActivity,
    private val startMillis: Long,
    private val endMillis: Long,
    private val seedDays: Int,
    private val callback: MethodChannel.Result,
    private val clientRecordVersion: Long,
    private val meals: List<Map<String, Any?>>,
) {
    /**
     * Records are deleted before any meal entry is checked, so a bad meal fails after the range is
     * cleared and before anything is inserted.
     */
    suspend fun run() = try {
        val writer = HealthConnectClient.getOrCreate(activity.applicationContext)
        val zoneId = ZoneId.systemDefault()
        val startDate = Instant.ofEpochMilli(startMillis).atZone(zoneId).toLocalDate()
        val startInstant = startDate.atStartOfDay(zoneId).toInstant()
        // The end bound is midnight after the end date, so the whole last local day is covered:
        // endMillis at 14:00 on the 10th gives midnight starting the 11th.
        val endInstant = Instant.ofEpochMilli(endMillis).atZone(zoneId).toLocalDate()
            .plusDays(1)
            .atStartOfDay(zoneId)
            .toInstant()
        val records = mutableListOf<Record>()
        val zoneRules = ZoneId.systemDefault().rules
        var nutritionCount = 0

        // Existing weight and nutrition records in the seeded range are removed first.
        val timeRangeFilter = TimeRangeFilter.between(startInstant, endInstant)
        writer.deleteRecords(WeightRecord::class, timeRangeFilter)
        writer.deleteRecords(NutritionRecord::class, timeRangeFilter)

        // The number of days comes from seedDays, not from the start/end range. Weight falls 0.12
        // kg a day at 07:30 local time, so day 0 is 84.5 kg and day 10 is 83.3 kg.
        repeat(seedDays) { dayOffset ->
            val day = startDate.plusDays(dayOffset.toLong()).let { date ->
                Day(
                    startInstant = date.atStartOfDay(zoneId).toInstant(),
                    weightTime = date.atTime(7, 30).atZone(zoneId).toInstant(),
                    weightValue = 84.5 - dayOffset * 0.12,
                )
            }
            // The client record id is a fixed prefix plus the local date, so seeding the same date
            // again reuses the same id.
            records.add(
                WeightRecord(
                    time = day.weightTime,
                    zoneOffset = zoneRules.getOffset(day.weightTime),
                    weight = Mass.kilograms(day.weightValue),
                    metadata = MetadataFactory.create(
                        "macro_codex_debug_weight_" +
                            day.startInstant.atZone(ZoneId.systemDefault()).toLocalDate(),
                        clientRecordVersion,
                    ),
                ),
            )
            // Every entry in meals is repeated on every day, and its index makes each meal's id
            // unique within the day.
            meals.forEachIndexed { index, meal ->
                val offsetMinutes = (meal["offsetMinutes"] as? Number)?.toLong()
                val mealType = meal["mealType"] as? String
                // A failed require throws IllegalArgumentException, which the catch below reports
                // as a seed failure.
                require(offsetMinutes != null)
                require(!mealType.isNullOrBlank())
                // The start is local midnight plus offsetMinutes, so 750 gives 12:30. Values past
                // 1440 roll into the next day.
                val start = day.startInstant
                    .atZone(zoneId)
                    .toLocalDate()
                    .atStartOfDay()
                    .plusMinutes(offsetMinutes)
                    .atZone(zoneId)
                    .toInstant()
                // Each meal lasts a fixed 20 minutes.
                val end = start.plusSeconds(1200)
                records.add(
                    NutritionRecord(
                        startTime = start,
                        startZoneOffset = zoneRules.getOffset(start),
                        endTime = end,
                        endZoneOffset = zoneRules.getOffset(end),
                        metadata = MetadataFactory.create(
                            "macro_codex_debug_nutrition_" +
                                day.startInstant.atZone(ZoneId.systemDefault()).toLocalDate() + "_" + index,
                            clientRecordVersion,
                        ),
                        energy = (meal["calories"] as? Number)?.toDouble()?.let { Energy.kilocalories(it) },
                        dietaryFiber = (meal["fiber"] as? Number)?.toDouble()?.let { Mass.grams(it) },
                        protein = (meal["protein"] as? Number)?.toDouble()?.let { Mass.grams(it) },
                        totalCarbohydrate = (meal["carbs"] as? Number)
                            ?.toDouble()
                            ?.let { Mass.grams(it) },
                        totalFat = (meal["fat"] as? Number)?.toDouble()?.let { Mass.grams(it) },
                        name = meal["name"] as? String,
                        mealType = activity.mealTypeFromName(mealType),
                    ),
                )
                nutritionCount++
            }
        }

        // Records are inserted in batches of 100, so 250 records go as 100, 100 and 50. Earlier
        // batches stay written if a later one fails.
        records.chunked(100).forEach { writer.insertRecords(it) }

        // There is one weight record per day. The nutrition count equals seedDays times
        // meals.size.
        callback.success(
            mapOf(
                "seededWeightDays" to seedDays,
                "seededNutritionDays" to seedDays,
                "seededWeightRecords" to seedDays,
                "seededNutritionRecords" to nutritionCount,
            ),
        )
    } catch (error: Exception) {
        Log.w(activity.logTag, "Failed to seed Health Connect debug data", error)
        // A null exception message is replaced with a generic text so the channel always receives
        // a message string.
        callback.error(
            "health_connect_seed_failed",
            error.message ?: "Unknown Health Connect seed failure.",
            null,
        )
    }

    private data class Day(
        val startInstant: Instant,
        val weightTime: Instant,
        val weightValue: Double,
    )
}
