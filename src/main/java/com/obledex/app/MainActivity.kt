package com.obledex.app

import C1.m_2
import F2.o_2
import H1.k_2
import P0.L_2
import P0.P_2
import R.G0_2
import R.h0_2
import V0.j_2
import W.B_2
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.n_2
import d.A_2
import d.r
import d.s_2
import f.c_2
import f.e_2
import f.f_2
import f3.d_2
import java.time.Instant
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import app.debug.seed.z_2
import q3.u_2
import v2.l_2
import x1.g_2
import x1.h_2
import z.w_2

/**
 * Activity that sets up edge-to-edge windows and the platform channels, and schedules hourly
 * target publication.
 */
class MainActivity : l_2() {
    @JvmField
    var channelHandler: j_2? = null

    @JvmField
    var pendingResult: o_2? = null

    @JvmField
    var createdAtMillis: Long = 0

    @JvmField
    var healthClient: m_2? = null

    @JvmField
    var lastSyncTime: Long? = null

    @JvmField
    val pageSize = 50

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

    @JvmField
    val startupTraceTag = "StartupTrace"

    @JvmField
    val readPermissions = setOf(P_2.I(G0_2::class), P_2.I(h0_2::class))

    @JvmField
    val writePermissions = setOf(P_2.R(G0_2::class), P_2.R(h0_2::class))

    @JvmField
    val permissionLauncher: f_2

    init {
        // Registers the permission request with the activity result registry before the activity starts.
        val contract = D.a_2()
        val callback = o2.j_2(this, 5)
        val registry = l
        // The counter suffix keeps each key unique, so a second registration never reuses this
        // launcher's key.
        val key = "activity_rq#" + k.getAndIncrement()
        val lifecycleRegistry = d_3
        // Registration is only allowed before the lifecycle reaches STARTED, which is why it runs
        // in the constructor and not later.
        if (lifecycleRegistry.d.compareTo(n_2.STARTED) >= 0) {
            throw IllegalStateException(
                "LifecycleOwner " + this + " is attempting to register while current state is " +
                    lifecycleRegistry.d + ". LifecycleOwners must call register before they are STARTED.",
            )
        }
        registry.d(key)
        val containers = registry.c
        // Reuses the container already stored under the key, so earlier observers stay attached.
        val container = (containers[key] as e_2?) ?: e_2(lifecycleRegistry)
        val observer = c_2(registry, key, callback, contract)
        container.a.a(observer)
        container.b.add(observer)
        containers[key] = container
        permissionLauncher = f_2(registry, key, contract)
    }

    override fun g(flutterEngine: w2.c_2) {
        val configureStartedAt = SystemClock.elapsedRealtime()
        Log.i(
            startupTraceTag,
            "configureFlutterEngine start at +${configureStartedAt - createdAtMillis}ms",
        )
        var cachedFlutterFragment = z
        if (cachedFlutterFragment == null) {
            cachedFlutterFragment = (u.e as w_2).g.D("flutter_fragment") as v2.k_2?
        }
        // Engine registration is skipped only when a cached fragment exists and its Y.g flag is
        // set.
        if (
            cachedFlutterFragment == null ||
            !cachedFlutterFragment.Y.g
        ) {
            y1.b_2.W(flutterEngine)
        }
        val messenger = flutterEngine.c.h
        // The progress photo channel is only wired on API 28 and above; below that, calls on it
        // get no handler.
        if (Build.VERSION.SDK_INT >= 28) {
            G2.p(
                messenger,
                "com.obledex.app/progress_photos",
                G2.w_2.a,
                messenger.k(G2.k_2()),
            ).b(V1.n_2(28))
        }
        channelHandler = j_2(this, messenger)
        val publicationWorkRequest =
            L_2(TargetPublicationWorker::class.java, 1L, TimeUnit.HOURS)
                .i(1L, TimeUnit.HOURS)
                .c()
        // Under KEEP, a request already enqueued with this unique name stays as is, so running
        // this on every engine setup does not reset the hourly schedule.
        Q0.x_2.w0(applicationContext).v0(
            "publish-today-target",
            P0.o_2.KEEP,
            publicationWorkRequest,
        )
        val postPluginRegistrationStartedAt = SystemClock.elapsedRealtime()
        Log.i(
            startupTraceTag,
            "configureFlutterEngine after super/plugin registration: " +
                "${postPluginRegistrationStartedAt - configureStartedAt}ms",
        )

        // Each channel gets its own index; index 5 belongs to the permission callback in init.
        G2.p(messenger, integrityChannelName).b(
            o2.j_2(this, 0),
        )

        G2.p(messenger, healthChannelName).b(
            o2.j_2(this, 1),
        )

        G2.p(messenger, snapshotChannelName).b(
            o2.j_2(this, 2),
        )

        G2.p(messenger, diagnosticsChannelName).b(
            o2.j_2(this, 3),
        )

        G2.p(messenger, retentionChannelName).b(
            o2.j_2(this, 4),
        )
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
        // Set before anything else so every sinceCreate offset, including those logged from g, is
        // measured from here.
        createdAtMillis = SystemClock.elapsedRealtime()
        Log.i(startupTraceTag, "MainActivity.onCreate start")
        val selfStartedAt = SystemClock.elapsedRealtime()
        val statusBarDarkMode: (Resources) -> Boolean = { resources ->
            val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            nightModeFlags == Configuration.UI_MODE_NIGHT_YES
        }
        val statusBarStyle = A_2(0, 0, statusBarDarkMode)
        val navigationBarDarkMode: (Resources) -> Boolean = { resources ->
            val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            nightModeFlags == Configuration.UI_MODE_NIGHT_YES
        }
        val navigationBarStyle = A_2(d.n_2.a, d.n_2.b, navigationBarDarkMode)
        val decorView = window.decorView
        // Both flags come from the decor view's resources, so they follow the current night-mode
        // setting.
        val statusBarIsDark = statusBarDarkMode(decorView.resources)
        val navigationBarIsDark = navigationBarDarkMode(decorView.resources)
        // Edge-to-edge implementation is picked once per process by SDK level.
        var edgeToEdge = d.n_2.c
        if (edgeToEdge == null) {
            val sdkInt = Build.VERSION.SDK_INT
            edgeToEdge = if (sdkInt >= 35) {
                s_2()
            } else if (sdkInt >= 30) {
                r()
            } else if (sdkInt >= 29) {
                d.q_2()
            } else if (sdkInt >= 28) {
                d.p()
            } else {
                d.o_2()
            }
            // Cached in a static field, so later activities in the same process skip the SDK
            // check.
            d.n_2.c = edgeToEdge
        }
        edgeToEdge.b(
            statusBarStyle,
            navigationBarStyle,
            window,
            decorView,
            statusBarIsDark,
            navigationBarIsDark,
        )
        edgeToEdge.a(window)
        if (Build.VERSION.SDK_INT >= 29) {
            io.sentry.android.replay.screenshot.c_2.m(window)
        }
        // Window styling is applied before super.onCreate.
        super.onCreate(savedInstanceState)
        Log.i(
            startupTraceTag,
            "MainActivity.onCreate end; self=${SystemClock.elapsedRealtime() - selfStartedAt}ms " +
                "sinceCreate=${SystemClock.elapsedRealtime() - createdAtMillis}ms",
        )
    }

    override fun onDestroy() {
        val handler = channelHandler
        if (handler != null) {
            // The static reference is cleared only if it still points at this handler, so a newer
            // activity's handler is left in place.
            if (z_2.b === handler) {
                z_2.b = null
            }
            (handler.e as MainActivity).unregisterReceiver(handler.i as O2.h_2)
            (handler.h as G2.p).b(null)
            q3.w_2.e(handler.g as u_2)
        }
        channelHandler = null
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            Log.i(
                startupTraceTag,
                "MainActivity first window focus at +${SystemClock.elapsedRealtime() - createdAtMillis}ms",
            )
        }
    }

    fun getHealthConnectStatus(): String {
        val availability = B.b_2.b(applicationContext, healthDataPackage)
        // Status 3 maps to available and 2 to update required; any other value is reported as
        // unavailable.
        return when (availability) {
            3 -> "available"
            2 -> "updateRequired"
            else -> "unavailable"
        }
    }

    fun dispatchCallback(
        result: o_2,
        errorCode: String,
        message: e3.a_2,
    ) {
        o2.b_2.a.execute(A2.b_2(15, Y0.q_2(message, this, result, errorCode, 1)))
    }

    companion object {
        const val UNKNOWN_MEAL_TYPE = 0

        @JvmStatic
        fun fetchIntegrityVerdict(
            tokenProvider: m_2,
            requestHash: String,
            result: o_2,
        ) {
            // Fails fast with a NullPointerException when no opt-out value has been set.
            val verdictOptOut = k_2.j ?: throw NullPointerException("Null verdictOptOut")
            val request: x1.j_2 = tokenProvider.a(
                C1.q_2(requestHash, verdictOptOut)
            )
            val mainThreadExecutor = g_2.a
            // Success and failure listeners both run on the main-thread executor.
            request.b(mainThreadExecutor, F2.c_2(13, R2.a_2(3, result)))
            val failureListener = h_2(mainThreadExecutor as Executor, o2.i_2(result, 0) as x1.c_2)
            request.b.f(failureListener)
            request.i()
        }

        @JvmStatic
        suspend fun readNutritionRecords(
            activity: MainActivity,
            client: B.c_2,
            start: Instant,
            end: Instant,
            sourceAppId: String?,
        ): List<Map<String, Any?>> {
            val zone = ZoneId.systemDefault()
            // The start is widened to local midnight of its day; a start of 14:30 becomes 00:00
            // that same day, while the end keeps its exact local time.
            val localStart = start.atZone(zone).toLocalDate().atStartOfDay()
            val localEnd = LocalDateTime.ofInstant(end, zone)
            val metrics = setOf(
                h0_2.f0,
                h0_2.z0,
                h0_2.G0,
                h0_2.H0,
                h0_2.l0,
            )
            // Checked after conversion, so a range inside a single day still passes as long as the
            // end is after local midnight.
            if (!localStart.isBefore(localEnd)) {
                throw IllegalArgumentException("end time needs be after start time")
            }
            val timeRangeFilter = V.a_2(null, null, localStart, localEnd)
            // One-day buckets give one map per local day in the range.
            val groupByDuration = Period.ofDays(1)
            // An empty origin set aggregates across all sources, reported below as "aggregated".
            val dataOriginFilter = if (sourceAppId != null) {
                setOf(S.a_2(sourceAppId))
            } else {
                emptySet()
            }
            val rangeRequest = T.a_2(metrics, timeRangeFilter, groupByDuration, dataOriginFilter)

            // Metrics missing from a bucket stay null in the map rather than becoming zero.
            return client.d(rangeRequest).map { bucket ->
                val calories = (bucket.a
                    .a(h0_2.f0) as W.k_2?)
                    ?.b()
                val protein = (bucket.a
                    .a(h0_2.z0) as B_2?)
                    ?.a()
                val carbs = (bucket.a
                    .a(h0_2.G0) as B_2?)
                    ?.a()
                val fat = (bucket.a
                    .a(h0_2.H0) as B_2?)
                    ?.a()
                val fiber = (bucket.a
                    .a(h0_2.l0) as B_2?)
                    ?.a()

                mapOf(
                    "uuid" to "nutrition_${bucket.b}",
                    "dateFrom" to bucket.b.atZone(zone).toInstant().toEpochMilli(),
                    "dateTo" to bucket.c.atZone(zone).toInstant().toEpochMilli(),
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

        @JvmStatic
        suspend fun readRecordsPaged(
            activity: MainActivity,
            client: B.c_2,
            recordType: d_2,
            start: Instant,
            end: Instant,
        ): List<Any?> {
            val aggregated: MutableList<Any?> = ArrayList()
            var pageToken: String? = null
            // Keeps fetching up to pageSize (50) records per page until the returned token is null
            // or empty.
            do {
                if (!start.isBefore(end)) {
                    throw IllegalArgumentException("end time needs be after start time")
                }
                val response = client.c(
                    T.b_2(
                        recordType,
                        V.a_2(start, end, null, null),
                        null,
                        activity.pageSize,
                        pageToken,
                        12,
                    ),
                )
                aggregated.addAll(response.a)
                pageToken = response.b
            } while (!pageToken.isNullOrEmpty())
            return aggregated
        }

        @JvmStatic
        fun mealTypeFromName(
            activity: MainActivity,
            name: String,
        ): Int {
            // Matching ignores case, so "lunch" gives 2; unknown names give 0, the same value as
            // UNKNOWN_MEAL_TYPE.
            return when (name.uppercase()) {
                "BREAKFAST" -> 1
                "LUNCH" -> 2
                "DINNER" -> 3
                "SNACK" -> 4
                else -> 0
            }
        }
    }
}
