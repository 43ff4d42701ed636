package app.debug.seed

import B.b_2
import B.c_2
import F2.o_2
import R.G0_2
import R.h0_2
import V.a_2
import W.e_2
import W.t_2
import android.util.Log
import com.obledex.app.MainActivity
import records.ClientRecordIds
import java.time.Instant
import java.time.ZoneId

class SeedHealthConnectDebugData(
    private val activity: MainActivity,
    private val startMillis: Long,
    private val endMillis: Long,
    private val days: Int,
    private val onResult: o_2,
    private val seedKey: Long?,
    private val meals: List<Map<String, Any?>>,
) {
    suspend fun seed() {
        try {
            val connectClient = b_2.a(c_2.a_3, activity.applicationContext)
            val zoneId = ZoneId.systemDefault()
            // Both ends are widened to whole local days: a start of 15:00 on day one begins the
            // range at that day's midnight.
            val startDate = Instant.ofEpochMilli(startMillis).atZone(zoneId).toLocalDate()
            val rangeStart = startDate.atStartOfDay(zoneId).toInstant()
            // The end is exclusive midnight after endMillis's local date, so records anywhere on
            // that last day are included.
            val rangeEnd = Instant.ofEpochMilli(endMillis).atZone(zoneId).toLocalDate().plusDays(1)
                .atStartOfDay(zoneId).toInstant()
            val records = mutableListOf<Any>()
            var seededNutritionRecords = 0

            val zoneRules = ZoneId.systemDefault().rules

            // Earlier seeded weight and nutrition records in the range are removed first.
            require(rangeStart.isBefore(rangeEnd)) { "end time needs be after start time" }
            val timeRangeFilter = a_2(rangeStart, rangeEnd, null, null)
            connectClient.a(G0_2::class, timeRangeFilter)
            connectClient.a(h0_2::class, timeRangeFilter)

            // The loop counts days from startDate only. endMillis bounds the deletion but never
            // the days written; a zero or negative days count writes nothing.
            repeat(days) { dayIndex ->
                val date = startDate.plusDays(dayIndex.toLong())
                val recordTime = date.atStartOfDay(zoneId).toInstant()
                // The weight drops 0.12 per day from 84.5, so day 10 gets 83.3, at 07:30 local
                // time.
                records += G0_2(
                    date.atTime(7, 30).atZone(zoneId).toInstant(),
                    zoneRules.getOffset(date.atTime(7, 30).atZone(zoneId).toInstant()),
                    t_2.b(84.5 - (dayIndex * 0.12)),
                    ClientRecordIds.metadata(
                        clientRecordId = "macro_codex_debug_weight_${
                            recordTime.atZone(ZoneId.systemDefault()).toLocalDate()
                        }",
                        clientRecordVersion = seedKey,
                    ),
                )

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
                    // through onResult.a. Nothing is inserted, but the deletion above has already
                    // run.
                    require(startMinutes != null)
                    require(!mealTypeName.isNullOrBlank())
                    // Minutes are added to local midnight before zoning, so an offset of 1500
                    // lands at 01:00 on the next day.
                    val mealStart = date.atStartOfDay()
                        .plusMinutes(startMinutes)
                        .atZone(zoneId)
                        .toInstant()
                    // Offsets are looked up per instant, so a start and end spanning a clock
                    // change each get their own offset.
                    val mealEnd = mealStart.plusSeconds(20 * 60L)
                    // Only energy, fiber, protein, carbohydrate, fat, name and meal type are filled in.
                    records += h0_2(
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
                        calories?.let { e_2.a(it) },
                        null, null, null, null, null,
                        fiber?.let { t_2.a(it) },
                        null, null, null, null, null, null, null, null, null, null, null, null, null,
                        protein?.let { t_2.a(it) },
                        null, null, null, null, null, null,
                        carbs?.let { t_2.a(it) },
                        fat?.let { t_2.a(it) },
                        null, null, null, null, null, null, null, null, null, null,
                        title,
                        activity.mealTypeFromName(mealTypeName),
                    )
                    seededNutritionRecords += 1
                }
            }

            // Records are written in batches of 100: 30 days with 3 meals gives 120 records and
            // two insert calls.
            records.chunked(100).forEach { batch ->
                connectClient.f(batch)
            }

            // Nutrition records total days times the number of meals.
            onResult.b(
                mapOf(
                    "seededWeightDays" to days,
                    "seededNutritionDays" to days,
                    "seededWeightRecords" to days,
                    "seededNutritionRecords" to seededNutritionRecords,
                ),
            )
        } catch (error: Exception) {
            Log.w(activity.logTag, "Failed to seed Health Connect debug data", error)
            onResult.a(
                "health_connect_seed_failed",
                error.message ?: "Unknown Health Connect seed failure.",
                null,
            )
        }
    }
}
