/*
 * Hosts the Flutter UI and connects native services to it. onCreate records createdAtMillis and
 * sets up edge-to-edge bars before calling super.onCreate. configureFlutterEngine then registers
 * the method channels, creates the BackgroundEngine and schedules the hourly
 * TargetPublicationWorker, logging startup timings against that stamp. The public helpers serve as
 * entry points: dispatchCallback runs work off the main thread, fetchIntegrityVerdict fetches Play
 * Integrity tokens, and the Health Connect readers either sum nutrition into local-day buckets or
 * page through raw records. onDestroy tears down the BackgroundEngine that configureFlutterEngine
 * built.
 */
package com.obledex.app

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.MealType
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.debug.seed.BackgroundPublisher
import app.debug.seed.SnapshotExecutor
import app.healthconnect.HealthChannelHandler
import app.healthconnect.IntegrityTokenCallback
import app.healthconnect.ProgressPhotoHandler
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityToken
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest
import engine.BackgroundEngine
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.time.Instant
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import kotlinx.coroutines.cancel

class MainActivity : FlutterFragmentActivity() {
    /**
     * Created in configureFlutterEngine and released in onDestroy, which also clears the shared
     * BackgroundPublisher slot if it still holds this engine.
     */
    @JvmField
    var backgroundEngine: BackgroundEngine? = null

    @JvmField
    var pendingResult: MethodChannel.Result? = null

    @JvmField
    var createdAtMillis: Long = 0

    @JvmField
    var integrityTokenProvider: StandardIntegrityTokenProvider? = null

    @JvmField
    var integrityProjectNumber: Long? = null

    /**
     * Number of records asked for in each readRecordsPaged request.
     */
    @JvmField
    val pageSize = 50

    /**
     * Provider package passed to getSdkStatus in getHealthConnectStatus.
     */
    @JvmField
    val healthDataPackage = "com.google.android.apps.healthdata"

    @JvmField
    val integrityChannelName = "com.obledex.app/integrity"

    @JvmField
    val healthChannelName = "com.obledex.app/health_connect"

    @JvmField
    val snapshotChannelName = "com.obledex.app/snapshot_upload"

    @JvmField
    val retentionChannelName = "com.obledex.app/retention_notifications"

    @JvmField
    val diagnosticsChannelName = "com.obledex.app/device_diagnostics"

    @JvmField
    val logTag = "MainActivity"

    /**
     * All startup timing logs use this tag, and every offset in them is an elapsedRealtime
     * difference.
     */
    @JvmField
    val startupTraceTag = "StartupTrace"

    /**
     * Read and write access cover the same two record types: weight and nutrition.
     */
    @JvmField
    val readPermissions = setOf(HealthPermission.getReadPermission(WeightRecord::class), HealthPermission.getReadPermission(NutritionRecord::class))

    @JvmField
    val writePermissions = setOf(HealthPermission.getWritePermission(WeightRecord::class), HealthPermission.getWritePermission(NutritionRecord::class))

    /**
     * Declared as a val with no initializer, so the init block must assign it exactly once.
     */
    @JvmField
    val permissionLauncher: ActivityResultLauncher<Set<String>>

    init {
        // Registers the permission request with the activity result registry before the activity starts.
        val contract = PermissionController.createRequestPermissionResultContract()
        // Here HealthChannelHandler is the permission-result callback; the channel handlers below
        // use the same class with other numbers.
        val callback = HealthChannelHandler(this, 5)
        // The counter suffix keeps each key unique, so a second registration never reuses this
        // launcher's key.
        // Registration is only allowed before the lifecycle reaches STARTED, which is why it runs
        // in the constructor and not later.
        // Reuses the container already stored under the key, so earlier observers stay attached.
        permissionLauncher = registerForActivityResult(contract, callback)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // elapsedRealtime is monotonic, so a wall-clock change during startup cannot skew these
        // timings.
        val configureStartedAt = SystemClock.elapsedRealtime()
        Log.i(
            startupTraceTag,
            "configureFlutterEngine start at +${configureStartedAt - createdAtMillis}ms",
        )
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The progress photo channel is registered only on API 28 and up. Its calls run on a
        // background task queue instead of the platform thread, so handler work there does not
        // block the UI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            MethodChannel(
                messenger,
                "com.obledex.app/progress_photos",
                StandardMethodCodec.INSTANCE,
                messenger.makeBackgroundTaskQueue(BinaryMessenger.TaskQueueOptions()),
            ).setMethodCallHandler(ProgressPhotoHandler())
        }
        // Kept in a field so onDestroy can unregister its receiver, detach its channel and cancel
        // its scope.
        backgroundEngine = BackgroundEngine(this, messenger)
        // Runs every hour, and the first run waits one hour, so the worker does not fire during
        // the launch that scheduled it.
        val publicationWorkRequest =
            PeriodicWorkRequest.Builder(TargetPublicationWorker::class.java, 1L, TimeUnit.HOURS)
                .setInitialDelay(1L, TimeUnit.HOURS)
                .build()
        // KEEP leaves an already enqueued job with this name untouched, so recreating the activity
        // does not restart the one-hour schedule.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            "publish-today-target",
            ExistingPeriodicWorkPolicy.KEEP,
            publicationWorkRequest,
        )
        val postPluginRegistrationStartedAt = SystemClock.elapsedRealtime()
        Log.i(
            startupTraceTag,
            "configureFlutterEngine after super/plugin registration: " +
                "${postPluginRegistrationStartedAt - configureStartedAt}ms",
        )

        // Each channel gets its own HealthChannelHandler; the handlers differ only in the number
        // passed with the activity.
        MethodChannel(messenger, integrityChannelName).setMethodCallHandler(
            HealthChannelHandler(this, 0),
        )

        MethodChannel(messenger, healthChannelName).setMethodCallHandler(
            HealthChannelHandler(this, 1),
        )

        MethodChannel(messenger, snapshotChannelName).setMethodCallHandler(
            HealthChannelHandler(this, 2),
        )

        MethodChannel(messenger, diagnosticsChannelName).setMethodCallHandler(
            HealthChannelHandler(this, 3),
        )

        MethodChannel(messenger, retentionChannelName).setMethodCallHandler(
            HealthChannelHandler(this, 4),
        )
        // Despite its label, this figure covers the setup of all five channels above.
        Log.i(
            startupTraceTag,
            "configureFlutterEngine integrity channel setup: " +
                "${SystemClock.elapsedRealtime() - postPluginRegistrationStartedAt}ms",
        )
        val configureFinishedAt = SystemClock.elapsedRealtime()
        Log.i(
            startupTraceTag,
            "configureFlutterEngine total=${configureFinishedAt - configureStartedAt}ms " +
                "sinceCreate=${configureFinishedAt - createdAtMillis}ms",
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before anything else so every sinceCreate offset, including those logged from
        // configureFlutterEngine, is measured from here.
        createdAtMillis = SystemClock.elapsedRealtime()
        Log.i(startupTraceTag, "MainActivity.onCreate start")
        val selfStartedAt = SystemClock.elapsedRealtime()
        // Both bars choose dark styling from the night-mode bits of the current configuration, so
        // UI_MODE_NIGHT_YES gives dark bars.
        val statusBarDarkMode: (Resources) -> Boolean = { resources ->
            val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            nightModeFlags == Configuration.UI_MODE_NIGHT_YES
        }
        // Both scrim colours are 0, so the status bar is transparent in light and dark mode and
        // content draws under it.
        val statusBarStyle = SystemBarStyle.auto(0, 0, statusBarDarkMode)
        val navigationBarDarkMode: (Resources) -> Boolean = { resources ->
            val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            nightModeFlags == Configuration.UI_MODE_NIGHT_YES
        }
        // The navigation bar gets a translucent scrim: white at alpha 0xe6 in light mode and dark
        // grey at alpha 0x80 in dark mode.
        val navigationBarStyle = SystemBarStyle.auto(Color.argb(0xe6, 0xff, 0xff, 0xff), Color.argb(0x80, 0x1b, 0x1b, 0x1b), navigationBarDarkMode)
        // Edge-to-edge implementation is picked once per process by SDK level.
        // Cached in a static field, so later activities in the same process skip the SDK
        // check.
        enableEdgeToEdge(
            statusBarStyle,
            navigationBarStyle,
        )
        // On API 29 and up the system would otherwise add its own contrast scrim over the colours
        // chosen above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        // The bar and window settings are applied before super.onCreate, which sets up the Flutter
        // content.
        super.onCreate(savedInstanceState)
        Log.i(
            startupTraceTag,
            "MainActivity.onCreate end; self=${SystemClock.elapsedRealtime() - selfStartedAt}ms " +
                "sinceCreate=${SystemClock.elapsedRealtime() - createdAtMillis}ms",
        )
    }

    override fun onDestroy() {
        // Teardown runs only if configureFlutterEngine created an engine.
        val handler = backgroundEngine
        if (handler != null) {
            // This is an identity check because a newer activity may already have put its own
            // engine in the shared slot, and that engine must stay.
            if (BackgroundPublisher.backgroundEngine === handler) {
                BackgroundPublisher.backgroundEngine = null
            }
            // Unregisters the engine's receiver and detaches its channel handler so no more calls
            // reach it, then cancels its scope, which stops any coroutines still running in it.
            handler.activity.unregisterReceiver(handler.receiver)
            handler.channel.setMethodCallHandler(null)
            handler.scope.cancel()
        }
        backgroundEngine = null
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Logs on every gain of focus, not only the first; the offset is always measured from
        // onCreate.
        if (hasFocus) {
            Log.i(
                startupTraceTag,
                "MainActivity first window focus at +${SystemClock.elapsedRealtime() - createdAtMillis}ms",
            )
        }
    }

    /**
     * Asks the SDK whether Health Connect can be used with the provider named in
     * healthDataPackage, and reduces the answer to one of three strings.
     */
    fun getHealthConnectStatus(): String {
        val availability = HealthConnectClient.getSdkStatus(applicationContext, healthDataPackage)
        // Any status other than available or update required is reported as unavailable.
        return when (availability) {
            HealthConnectClient.SDK_AVAILABLE -> "available"
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "updateRequired"
            else -> "unavailable"
        }
    }

    /**
     * Runs action on SnapshotExecutor's executor and replies exactly once on the main thread,
     * where MethodChannel.Result must be called. The action's return value is dropped, so success
     * always replies null. Any Throwable it throws becomes an error with errorCode and that
     * exception's message, which may be null.
     */
    fun dispatchCallback(
        result: MethodChannel.Result,
        errorCode: String,
        action: () -> Any?,
    ) {
        SnapshotExecutor.executor.execute {
            val failure = runCatching { action() }.exceptionOrNull()
            Handler(Looper.getMainLooper()).post {
                if (failure == null) result.success(null) else result.error(errorCode, failure.message, null)
            }
        }
    }

    companion object {
        /**
         * Returned by mealTypeFromName for any name it does not match.
         */
        const val UNKNOWN_MEAL_TYPE = 0

        /**
         * Asks the token provider for a token bound to requestHash and answers result later; the
         * method itself returns at once.
         */
        @JvmStatic
        fun fetchIntegrityVerdict(
            tokenProvider: StandardIntegrityTokenProvider,
            requestHash: String,
            result: MethodChannel.Result,
        ) {
            val request: Task<StandardIntegrityToken> = tokenProvider.request(
                StandardIntegrityTokenRequest.builder().setRequestHash(requestHash).build()
            )
            // Both listeners run on the main thread, so result is answered there. A success sends
            // the raw token string, and a failure is handed to IntegrityTokenCallback.
            val mainThreadExecutor = TaskExecutors.MAIN_THREAD
            request.addOnSuccessListener(mainThreadExecutor) { token -> result.success(token.token()) }
            request.addOnFailureListener(mainThreadExecutor, IntegrityTokenCallback(result, 0))
        }
    }

        /**
         * Returns one map per local day of summed nutrition, not individual records, and takes day
         * boundaries from the device's current time zone.
         */
        suspend fun readNutritionRecords(
            client: HealthConnectClient,
            start: Instant,
            end: Instant,
            sourceAppId: String?,
        ): List<Map<String, Any?>> {
            val zone = ZoneId.systemDefault()
            // The start is floored to local midnight while the end keeps its exact time, so every
            // bucket begins on a local midnight and the range reaches up to end.
            val localStart = start.atZone(zone).toLocalDate().atStartOfDay()
            val localEnd = LocalDateTime.ofInstant(end, zone)
            val metrics = setOf(
                NutritionRecord.ENERGY_TOTAL,
                NutritionRecord.PROTEIN_TOTAL,
                NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL,
                NutritionRecord.TOTAL_FAT_TOTAL,
                NutritionRecord.DIETARY_FIBER_TOTAL,
            )
            // The check uses the floored start, so a start and end that are both 10:00 still pass
            // and ask for 00:00 to 10:00.
            if (!localStart.isBefore(localEnd)) {
                throw IllegalArgumentException("end time needs be after start time")
            }
            // The bounds are local date-times rather than instants, which is the form that
            // grouping by Period needs.
            val timeRangeFilter = TimeRangeFilter(null, null, localStart, localEnd)
            val groupByDuration = Period.ofDays(1)
            // An empty origin set applies no origin filter, so data from all apps is summed.
            val dataOriginFilter = if (sourceAppId != null) {
                setOf(DataOrigin(sourceAppId))
            } else {
                emptySet()
            }
            val rangeRequest = AggregateGroupByPeriodRequest(metrics, timeRangeFilter, groupByDuration, dataOriginFilter)

            // A metric with no data in a bucket comes back as null from get, so its field in the
            // map is null, not 0.
            return client.aggregateGroupByPeriod(rangeRequest).map { bucket ->
                val calories = (bucket.result
                    .get(NutritionRecord.ENERGY_TOTAL) as Energy?)
                    ?.inKilocalories
                val protein = (bucket.result
                    .get(NutritionRecord.PROTEIN_TOTAL) as Mass?)
                    ?.inGrams
                val carbs = (bucket.result
                    .get(NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL) as Mass?)
                    ?.inGrams
                val fat = (bucket.result
                    .get(NutritionRecord.TOTAL_FAT_TOTAL) as Mass?)
                    ?.inGrams
                val fiber = (bucket.result
                    .get(NutritionRecord.DIETARY_FIBER_TOTAL) as Mass?)
                    ?.inGrams

                // The uuid comes from the bucket's local start time, so it is stable across reads
                // of the same day in the same zone. dateFrom and dateTo convert the bucket bounds
                // back to epoch milliseconds in that zone. sourceName falls back to "aggregated"
                // when no source app is given.
                mapOf(
                    "uuid" to "nutrition_${bucket.startTime}",
                    "dateFrom" to bucket.startTime.atZone(zone).toInstant().toEpochMilli(),
                    "dateTo" to bucket.endTime.atZone(zone).toInstant().toEpochMilli(),
                    "calories" to calories,
                    "protein" to protein,
                    "carbs" to carbs,
                    "fat" to fat,
                    "fiber" to fiber,
                    "sourceAppId" to sourceAppId,
                    "sourceName" to (sourceAppId ?: "aggregated"),
                    "recordingMethod" to null,
                )
            }
        }

        /**
         * Reads every record of recordType between start and end by following page tokens, and
         * returns them in one list in the order the pages arrive.
         */
        suspend fun readRecordsPaged(
            client: HealthConnectClient,
            recordType: KClass<out Record>,
            start: Instant,
            end: Instant,
        ): List<Any?> {
            val aggregated: MutableList<Any?> = ArrayList()
            var pageToken: String? = null
            do {
                // The range check sits inside the loop, but start and end never change, so only
                // the first pass can throw.
                if (!start.isBefore(end)) {
                    throw IllegalArgumentException("end time needs be after start time")
                }
                val response = client.readRecords(
                    ReadRecordsRequest(
                        recordType,
                        TimeRangeFilter(start, end, null, null),
                        pageSize = pageSize,
                        pageToken = pageToken,
                    ),
                )
                aggregated.addAll(response.records)
                pageToken = response.pageToken
            } while (!pageToken.isNullOrEmpty())
            return aggregated
        }

        /**
         * uppercase() ignores the default locale, so the match does not change under locales with
         * special casing rules.
         */
        fun mealTypeFromName(
            name: String,
        ): Int {
            // Matching ignores case, so "lunch" gives MEAL_TYPE_LUNCH; unknown names give
            // UNKNOWN_MEAL_TYPE.
            return when (name.uppercase()) {
                "BREAKFAST" -> MealType.MEAL_TYPE_BREAKFAST
                "LUNCH" -> MealType.MEAL_TYPE_LUNCH
                "DINNER" -> MealType.MEAL_TYPE_DINNER
                "SNACK" -> MealType.MEAL_TYPE_SNACK
                else -> UNKNOWN_MEAL_TYPE
            }
        }
}
