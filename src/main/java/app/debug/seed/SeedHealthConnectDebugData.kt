/*
 * Fills Health Connect with synthetic weight and nutrition data for a span of days and reports the
 * outcome once through onResult. First, all weight and nutrition records in the whole-day range
 * from startMillis to endMillis are deleted. Then one weight record per day and one nutrition
 * record per meal per day are built in memory. These are inserted in batches, and the counts are
 * returned. Any exception along the way is logged and sent as the "health_connect_seed_failed"
 * error. Because deletion comes first, a failure later can leave the range empty.
 */
package app.debug.seed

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
import records.ClientRecordIds
import java.time.Instant
import java.time.ZoneId

class SeedHealthConnectDebugData(
    private val activity: MainActivity,
    private val startMillis: Long,
    private val endMillis: Long,
    private val days: Int,
    private val onResult: MethodChannel.Result,
    private val seedKey: Long?,
    private val meals: List<Map<String, Any?>>,
) {
    suspend fun seed() {
        try {
            val connectClient = HealthConnectClient.getOrCreate(activity.applicationContext)
            val zoneId = ZoneId.systemDefault()
            val startDate = Instant.ofEpochMilli(startMillis).atZone(zoneId).toLocalDate()
            // The range is widened to whole local days. For example, a start at 10:00 on day D and
            // an end at 15:00 on day D+2 give a range from D 00:00 to D+3 00:00.
            val rangeStart = startDate.atStartOfDay(zoneId).toInstant()
            val rangeEnd = Instant.ofEpochMilli(endMillis).atZone(zoneId).toLocalDate().plusDays(1)
                .atStartOfDay(zoneId).toInstant()
            val records = mutableListOf<Record>()
            var seededNutritionRecords = 0

            val zoneRules = ZoneId.systemDefault().rules

            // Earlier seeded weight and nutrition records in the range are removed first.
            require(rangeStart.isBefore(rangeEnd)) { "end time needs be after start time" }
            val timeRangeFilter = TimeRangeFilter(rangeStart, rangeEnd, null, null)
            connectClient.deleteRecords(WeightRecord::class, timeRangeFilter)
            connectClient.deleteRecords(NutritionRecord::class, timeRangeFilter)

            // The loop runs for the days parameter counting from startDate, not up to endMillis.
            // With days = 0 nothing is inserted, yet the deletion has still run and success
            // reports zeros.
            repeat(days) { dayIndex ->
                val date = startDate.plusDays(dayIndex.toLong())
                val recordTime = date.atStartOfDay(zoneId).toInstant()
                // Weight is set at 07:30 local time and drops 0.12 kg per day, so day 0 is 84.5 kg
                // and day 10 is 83.3 kg.
                records += WeightRecord(
                    date.atTime(7, 30).atZone(zoneId).toInstant(),
                    zoneRules.getOffset(date.atTime(7, 30).atZone(zoneId).toInstant()),
                    Mass.kilograms(84.5 - (dayIndex * 0.12)),
                    ClientRecordIds.metadata(
                        clientRecordId = "macro_codex_debug_weight_${
                            recordTime.atZone(ZoneId.systemDefault()).toLocalDate()
                        }",
                        clientRecordVersion = seedKey,
                    ),
                )

                // Numeric fields that are missing or not a Number become null, and the matching
                // nutrient is left unset.
                meals.forEachIndexed { mealIndex, meal ->
                    val startMinutes = (meal["offsetMinutes"] as? Number)?.toLong()
                    val mealTypeName = meal["mealType"] as? String
                    val title = meal["name"] as? String
                    val calories = (meal["calories"] as? Number)?.toDouble()
                    val protein = (meal["protein"] as? Number)?.toDouble()
                    val carbs = (meal["carbs"] as? Number)?.toDouble()
                    val fat = (meal["fat"] as? Number)?.toDouble()
                    val fiber = (meal["fiber"] as? Number)?.toDouble()

                    // A missing offsetMinutes or blank mealType throws here and is reported
                    // through onResult.error. Nothing is inserted, but the deletion above has
                    // already run.
                    require(startMinutes != null)
                    require(!mealTypeName.isNullOrBlank())
                    // The offset counts from local midnight, so 750 gives 12:30, and values past
                    // 1440 fall on the next day. Each meal lasts 20 minutes.
                    val mealStart = date.atStartOfDay()
                        .plusMinutes(startMinutes)
                        .atZone(zoneId)
                        .toInstant()
                    val mealEnd = mealStart.plusSeconds(20 * 60L)
                    // Only energy, fiber, protein, carbohydrate, fat, name and meal type are filled in.
                    records += NutritionRecord(
                        mealStart,
                        zoneRules.getOffset(mealStart),
                        mealEnd,
                        zoneRules.getOffset(mealEnd),
                        ClientRecordIds.metadata(
                            clientRecordId = "macro_codex_debug_nutrition_${
                                recordTime.atZone(
                                    ZoneId.systemDefault(),
                                ).toLocalDate()
                            }_$mealIndex",
                            clientRecordVersion = seedKey,
                        ),
                        null, null, null,
                        calories?.let { Energy.kilocalories(it) },
                        null, null, null, null, null,
                        fiber?.let { Mass.grams(it) },
                        null, null, null, null, null, null, null, null, null, null, null, null, null,
                        protein?.let { Mass.grams(it) },
                        null, null, null, null, null, null,
                        carbs?.let { Mass.grams(it) },
                        fat?.let { Mass.grams(it) },
                        null, null, null, null, null, null, null, null, null, null,
                        title,
                        activity.mealTypeFromName(mealTypeName),
                    )
                    seededNutritionRecords += 1
                }
            }

            // Batches hold at most 100 records. For example, 30 days with 3 meals gives 120
            // records, sent as 100 and then 20. If a later batch fails, the earlier batches stay
            // inserted.
            records.chunked(100).forEach { batch ->
                connectClient.insertRecords(batch)
            }

            // On success, seededNutritionRecords equals days × meals.size, because every meal
            // either adds one record or throws.
            onResult.success(
                mapOf(
                    "seededWeightDays" to days,
                    "seededNutritionDays" to days,
                    "seededWeightRecords" to days,
                    "seededNutritionRecords" to seededNutritionRecords,
                ),
            )
        } catch (error: Exception) {
            // This catches any Exception, including the require failures and Health Connect
            // errors, so onResult always gets exactly one reply.
            Log.w(activity.logTag, "Failed to seed Health Connect debug data", error)
            onResult.error(
                "health_connect_seed_failed",
                error.message ?: "Unknown Health Connect seed failure.",
                null,
            )
        }
    }
}
