// Stand-in for the Health Connect provider service (see HealthConnectStub.kt): the members of
// connect-client 1.1.0 that are Kotlin-internal (public in bytecode) are reached from here.
package healthconnectstub;

import androidx.health.connect.client.aggregate.AggregateMetric;
import androidx.health.connect.client.aggregate.AggregationResult;
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod;
import androidx.health.connect.client.records.InstantaneousRecord;
import androidx.health.connect.client.records.IntervalRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest;
import androidx.health.connect.client.time.TimeRangeFilter;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers for the in-memory client: they read a period request's metrics, range, slicer and
 * origin filter, build stored Metadata and per-period results with the library's internal
 * constructors, and take a record's time and offset from its instant or interval start, with the
 * epoch and null for other record types.
 */
final class LibraryAccess {
    private LibraryAccess() {}

    static Set<AggregateMetric<?>> metrics(AggregateGroupByPeriodRequest request) {
        return request.getMetrics$connect_client_release();
    }

    static TimeRangeFilter timeRangeFilter(AggregateGroupByPeriodRequest request) {
        return request.getTimeRangeFilter$connect_client_release();
    }

    static Period slicer(AggregateGroupByPeriodRequest request) {
        return request.getTimeRangeSlicer$connect_client_release();
    }

    static Set<DataOrigin> dataOriginFilter(AggregateGroupByPeriodRequest request) {
        return request.getDataOriginFilter$connect_client_release();
    }

    /** The record's time, or start time for an interval record (the time the provider filters on). */
    static Instant time(Record record) {
        if (record instanceof InstantaneousRecord) return ((InstantaneousRecord) record).getTime();
        if (record instanceof IntervalRecord) return ((IntervalRecord) record).getStartTime();
        return Instant.EPOCH;
    }

    static ZoneOffset offset(Record record) {
        if (record instanceof InstantaneousRecord) return ((InstantaneousRecord) record).getZoneOffset();
        if (record instanceof IntervalRecord) return ((IntervalRecord) record).getStartZoneOffset();
        return null;
    }

    /** The metadata the provider stores: its id, origin and modification time. */
    static Metadata metadata(Metadata given, String id, String origin) {
        return new Metadata(given.getRecordingMethod(), id, new DataOrigin(origin), Instant.now(),
                given.getClientRecordId(), given.getClientRecordVersion(), given.getDevice());
    }

    static AggregationResultGroupedByPeriod groupedByPeriod(
            Map<String, Double> doubleValues, Set<DataOrigin> origins, LocalDateTime start, LocalDateTime end) {
        AggregationResult result = new AggregationResult(Collections.emptyMap(), doubleValues, origins);
        return new AggregationResultGroupedByPeriod(result, start, end, false);
    }
}
