// Stand-in for the Health Connect provider service (the app on a device that keeps the data), which
// can't be had here. The real client library (androidx.health.connect:connect-client 1.1.0) reaches
// it under Robolectric through ShadowHealthConnectClientCompanion, configured in
// src/test/resources/robolectric.properties. Everything is kept in memory; the host (tests, the
// start example) installs it, grants permissions and resets it through HealthConnectStub.
package healthconnectstub

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import kotlin.reflect.KClass
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The host's handle on the stand-in provider. */
object HealthConnectStub {
    /** While false the provider counts as not installed: getSdkStatus gives 1 (SDK_UNAVAILABLE). */
    @JvmField @Volatile var installed = true

    private val granted = linkedSetOf<String>()
    private val client = InMemoryHealthConnectClient()

    /** Grants health permissions, as the provider's permission screen would. */
    @JvmStatic fun grant(permissions: Set<String>) {
        synchronized(granted) { granted += permissions }
    }

    /** Empties the store, revokes every permission and marks the provider installed. */
    @JvmStatic fun reset() {
        revokeAll()
        client.clear()
        installed = true
    }

    /**
     * The result Intent of the provider's permission screen (to be delivered with RESULT_OK) that
     * the contract of PermissionController.createRequestPermissionResultContract() parses into
     * [granted]; the grant is recorded. From SDK 34 (the tests' SDK) that contract delegates to
     * RequestMultiplePermissions, which the activity sends as a platform permission request
     * (PackageManager.ACTION_REQUEST_PERMISSIONS): its answer carries the permission names and
     * their grant results under the platform's extras.
     */
    @JvmStatic fun permissionResultIntent(granted: Set<String>): Intent {
        grant(granted)
        val names = granted.toTypedArray()
        return Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size)) // 0: granted
    }

    /**
     * Metadata naming another app as a record's origin (Metadata's constructor taking a DataOrigin is
     * internal to the library): records inserted with it keep that origin instead of the caller's.
     */
    @JvmStatic fun originMetadata(packageName: String): Metadata =
        LibraryAccess.metadata(Metadata.manualEntry(), "", packageName)

    internal fun grantedPermissions(): Set<String> = synchronized(granted) { granted.toSet() }

    internal fun revokeAll() = synchronized(granted) { granted.clear() }

    internal fun sdkStatus(): Int =
        if (installed) HealthConnectClient.SDK_AVAILABLE else HealthConnectClient.SDK_UNAVAILABLE

    internal fun clientFor(context: Context): HealthConnectClient {
        // The library throws this for status 1 too.
        if (!installed) throw UnsupportedOperationException("SDK version too low or running in a profile")
        client.callerPackage = context.packageName
        return client
    }
}

/** Routes the client library's factory to the stand-in. */
@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClientCompanion {
    @Implementation fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectStub.sdkStatus()

    @Implementation fun getSdkStatus(context: Context): Int = HealthConnectStub.sdkStatus()

    @Implementation fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient =
        HealthConnectStub.clientFor(context)

    @Implementation fun getOrCreate(context: Context): HealthConnectClient = HealthConnectStub.clientFor(context)
}

/** The one shared in-memory client. */
class InMemoryHealthConnectClient internal constructor() : HealthConnectClient {
    private val records = mutableListOf<Record>()

    @Volatile internal var callerPackage = ""

    internal fun clear() = synchronized(records) { records.clear() }

    override val permissionController: PermissionController = object : PermissionController {
        override suspend fun getGrantedPermissions(): Set<String> = HealthConnectStub.grantedPermissions()

        override suspend fun revokeAllPermissions() = HealthConnectStub.revokeAll()
    }

    /**
     * Records naming another app as origin stand for that app's own writes (its permissions are not
     * modelled); the caller's own records need its write permission, as on the provider.
     */
    override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse {
        records.filter { it.metadata.dataOrigin.packageName.ifEmpty { callerPackage } == callerPackage }
            .forEach { requirePermission(HealthPermission.getWritePermission(it::class), "write") }
        return synchronized(this.records) { InsertRecordsResponse(records.map { store(it) }) }
    }

    /** The provider refuses a read, insert or delete without the caller's permission. */
    private fun requirePermission(permission: String, what: String) {
        if (permission !in HealthConnectStub.grantedPermissions()) {
            throw SecurityException("Caller doesn't have $permission to $what records")
        }
    }

    /** Stores one record with an id and origin; a newer version of a clientRecordId replaces the old. */
    private fun store(record: Record): String {
        val metadata = record.metadata
        val origin = metadata.dataOrigin.packageName.ifEmpty { callerPackage }
        val clientId = metadata.clientRecordId
        val old = if (clientId == null) -1 else records.indexOfFirst {
            it.javaClass == record.javaClass && it.metadata.clientRecordId == clientId &&
                it.metadata.dataOrigin.packageName == origin
        }
        if (old >= 0 && records[old].metadata.clientRecordVersion > metadata.clientRecordVersion) {
            return records[old].metadata.id
        }
        val id = if (old >= 0) records[old].metadata.id else UUID.randomUUID().toString()
        val stored = withMetadata(record, LibraryAccess.metadata(metadata, id, origin))
        if (old >= 0) records[old] = stored else records += stored
        return id
    }

    /** Deletes the caller's own records of the type in the range, as the provider allows. */
    override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter) {
        requirePermission(HealthPermission.getWritePermission(recordType), "delete")
        synchronized(records) {
            records.removeAll {
                recordType.java.isInstance(it) && it.metadata.dataOrigin.packageName == callerPackage &&
                    inRange(timeRangeFilter, it)
            }
        }
    }

    /** Pages are offsets into the time-ordered matches; the token is the next offset. */
    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        requirePermission(HealthPermission.getReadPermission(request.recordType), "read")
        return synchronized(records) {
            val origins = request.dataOriginFilter.map { it.packageName }
            val matching = records
                .filter {
                    request.recordType.java.isInstance(it) && inRange(request.timeRangeFilter, it) &&
                        (origins.isEmpty() || it.metadata.dataOrigin.packageName in origins)
                }
                .sortedBy { LibraryAccess.time(it) }
                .let { if (request.ascendingOrder) it else it.reversed() }
            val from = request.pageToken?.toInt() ?: 0
            val to = minOf(from + request.pageSize, matching.size)
            @Suppress("UNCHECKED_CAST")
            ReadRecordsResponse(matching.subList(from, to) as List<T>, if (to < matching.size) to.toString() else null)
        }
    }

    /** Sums nutrition per local period; a metric with no value in a bucket stays out of its result. */
    override suspend fun aggregateGroupByPeriod(
        request: AggregateGroupByPeriodRequest,
    ): List<AggregationResultGroupedByPeriod> {
        // Every metric the stand-in aggregates is a NutritionRecord total.
        requirePermission(HealthPermission.getReadPermission(NutritionRecord::class), "read")
        return synchronized(records) { aggregateNutrition(request) }
    }

    private fun aggregateNutrition(request: AggregateGroupByPeriodRequest): List<AggregationResultGroupedByPeriod> {
        val filter = LibraryAccess.timeRangeFilter(request)
        val zone = ZoneId.systemDefault()
        val start = filter.localStartTime ?: LocalDateTime.ofInstant(requireNotNull(filter.startTime), zone)
        val end = filter.localEndTime ?: LocalDateTime.ofInstant(requireNotNull(filter.endTime), zone)
        val period = LibraryAccess.slicer(request)
        val origins = LibraryAccess.dataOriginFilter(request).map { it.packageName }
        val metrics = LibraryAccess.metrics(request).map {
            it.metricKey to (NUTRITION_METRICS[it.metricKey]
                ?: throw UnsupportedOperationException("stand-in aggregates nutrition totals only: ${it.metricKey}"))
        }
        val nutrition = records.filterIsInstance<NutritionRecord>()
            .filter { origins.isEmpty() || it.metadata.dataOrigin.packageName in origins }
        val buckets = mutableListOf<AggregationResultGroupedByPeriod>()
        var index = 0
        var bucketStart = start
        while (bucketStart.isBefore(end)) {
            val next = start.plus(period.multipliedBy(++index))
            val bucketEnd = if (next.isBefore(end)) next else end
            val inBucket = nutrition.filter {
                val local = LocalDateTime.ofInstant(it.startTime, it.startZoneOffset ?: zone)
                !local.isBefore(bucketStart) && local.isBefore(bucketEnd)
            }
            val values = linkedMapOf<String, Double>()
            for ((key, value) in metrics) {
                val present = inBucket.mapNotNull(value)
                if (present.isNotEmpty()) values[key] = present.sum()
            }
            buckets += LibraryAccess.groupedByPeriod(values, inBucket.map { it.metadata.dataOrigin }.toSet(), bucketStart, bucketEnd)
            bucketStart = bucketEnd
        }
        return buckets
    }

    override suspend fun updateRecords(records: List<Record>) = unsupported()

    override suspend fun deleteRecords(
        recordType: KClass<out Record>,
        recordIdsList: List<String>,
        clientRecordIdsList: List<String>,
    ) = unsupported()

    override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String): ReadRecordResponse<T> =
        unsupported()

    override suspend fun aggregate(request: AggregateRequest): AggregationResult = unsupported()

    override suspend fun aggregateGroupByDuration(
        request: AggregateGroupByDurationRequest,
    ): List<AggregationResultGroupedByDuration> = unsupported()

    override suspend fun getChangesToken(request: ChangesTokenRequest): String = unsupported()

    override suspend fun getChanges(changesToken: String): ChangesResponse = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not offered by the Health Connect stand-in")

    private companion object {
        /** Values in the units the metrics' converters expect: kilocalories and grams. */
        val NUTRITION_METRICS: Map<String, (NutritionRecord) -> Double?> = mapOf(
            NutritionRecord.ENERGY_TOTAL.metricKey to { r -> r.energy?.inKilocalories },
            NutritionRecord.PROTEIN_TOTAL.metricKey to { r -> r.protein?.inGrams },
            NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL.metricKey to { r -> r.totalCarbohydrate?.inGrams },
            NutritionRecord.TOTAL_FAT_TOTAL.metricKey to { r -> r.totalFat?.inGrams },
            NutritionRecord.DIETARY_FIBER_TOTAL.metricKey to { r -> r.dietaryFiber?.inGrams },
        )

        /** The provider matches a record by its (start) time: start inclusive, end exclusive. */
        fun inRange(filter: TimeRangeFilter, record: Record): Boolean {
            val time = LibraryAccess.time(record)
            val local = LocalDateTime.ofInstant(time, LibraryAccess.offset(record) ?: ZoneId.systemDefault())
            return (filter.startTime?.let { !time.isBefore(it) } ?: true) &&
                (filter.endTime?.let { time.isBefore(it) } ?: true) &&
                (filter.localStartTime?.let { !local.isBefore(it) } ?: true) &&
                (filter.localEndTime?.let { local.isBefore(it) } ?: true)
        }

        /** Records are immutable: the stored copy is rebuilt with the provider's metadata. */
        fun withMetadata(r: Record, m: Metadata): Record = when (r) {
            is WeightRecord -> WeightRecord(time = r.time, zoneOffset = r.zoneOffset, weight = r.weight, metadata = m)
            is NutritionRecord -> NutritionRecord(
                startTime = r.startTime, startZoneOffset = r.startZoneOffset, endTime = r.endTime,
                endZoneOffset = r.endZoneOffset, metadata = m, biotin = r.biotin, caffeine = r.caffeine,
                calcium = r.calcium, energy = r.energy, energyFromFat = r.energyFromFat, chloride = r.chloride,
                cholesterol = r.cholesterol, chromium = r.chromium, copper = r.copper,
                dietaryFiber = r.dietaryFiber, folate = r.folate, folicAcid = r.folicAcid, iodine = r.iodine,
                iron = r.iron, magnesium = r.magnesium, manganese = r.manganese, molybdenum = r.molybdenum,
                monounsaturatedFat = r.monounsaturatedFat, niacin = r.niacin,
                pantothenicAcid = r.pantothenicAcid, phosphorus = r.phosphorus,
                polyunsaturatedFat = r.polyunsaturatedFat, potassium = r.potassium, protein = r.protein,
                riboflavin = r.riboflavin, saturatedFat = r.saturatedFat, selenium = r.selenium,
                sodium = r.sodium, sugar = r.sugar, thiamin = r.thiamin,
                totalCarbohydrate = r.totalCarbohydrate, totalFat = r.totalFat, transFat = r.transFat,
                unsaturatedFat = r.unsaturatedFat, vitaminA = r.vitaminA, vitaminB12 = r.vitaminB12,
                vitaminB6 = r.vitaminB6, vitaminC = r.vitaminC, vitaminD = r.vitaminD, vitaminE = r.vitaminE,
                vitaminK = r.vitaminK, zinc = r.zinc, name = r.name, mealType = r.mealType,
            )
            else -> throw UnsupportedOperationException("stand-in stores WeightRecord and NutritionRecord only")
        }
    }
}
