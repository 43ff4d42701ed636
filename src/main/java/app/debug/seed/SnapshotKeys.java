package app.debug.seed;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import app.healthconnect.NutritionSnapshotBuilder;

import kotlin.jvm.internal.Intrinsics;

/**
 * The completeness check TargetSnapshotStore.loadSnapshot applies: a snapshot is complete when
 * TargetContentProvider would serve it now. The checks repeat those in the provider's query.
 */
public final class SnapshotKeys {
    private SnapshotKeys() {
    }

    // Missing or mistyped values make the snapshot incomplete instead of throwing.
    public static boolean isComplete(Map snapshot) {
        Instant now = Instant.now();
        ZoneId zone = ZoneId.systemDefault();
        LocalDate expectedDay = now.atZone(zone).toLocalDate();
        try {
            // schema_version must be the integer 1, the date and zone today's, the day bounds
            // local midnight and the next midnight, and published_at_ms between day start and now.
            long dayStart = ((Number) snapshot.get("day_start_ms")).longValue();
            long dayEnd = ((Number) snapshot.get("day_end_ms")).longValue();
            long publishedAt = ((Number) snapshot.get("published_at_ms")).longValue();
            boolean dateValid = Intrinsics.areEqual(snapshot.get("schema_version"), 1)
                && Intrinsics.areEqual(snapshot.get("date"), expectedDay.toString())
                && Intrinsics.areEqual(snapshot.get("timezone"), zone.getId())
                && dayStart == expectedDay.atStartOfDay(zone).toInstant().toEpochMilli()
                && dayEnd == expectedDay.plusDays(1L).atStartOfDay(zone).toInstant().toEpochMilli()
                && dayStart <= publishedAt
                && publishedAt <= now.toEpochMilli();
            if (!dateValid) {
                return false;
            }
            // Every target must be a finite, non-negative number, and calories must be above zero.
            for (String key : (List<String>) NutritionSnapshotBuilder.nutritionKeys) {
                double value = ((Number) snapshot.get(key)).doubleValue();
                if (!(Double.isFinite(value) && value >= 0.0d && (!Intrinsics.areEqual(key, "calories") || value > 0.0d))) {
                    return false;
                }
            }
            return true;
        } catch (ClassCastException | NullPointerException e) {
            return false;
        }
    }
}
