/*
 * Turns a staged nutrition payload into a snapshot for today only, with timing fields and
 * validated nutrient amounts. buildSnapshot reads the clock and the default zone once, so the
 * date, the publish time and the day bounds all come from the same instant.
 */
package app.healthconnect;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

public final class NutritionSnapshotBuilder {
    /**
     * The eleven keys of a full snapshot, in the same order in which buildSnapshot inserts them.
     */
    public static final String[] payloadKeys = {"schema_version", "date", "timezone", "published_at_ms", "day_start_ms", "day_end_ms", "calories", "protein", "carbs", "fat", "fiber"};
    /**
     * buildSnapshot checks and copies the nutrients in this order, so an error names the first
     * missing or invalid one.
     */
    public static final List nutritionKeys = ArraysKt.asList(new String[]{"calories", "protein", "carbs", "fat", "fiber"});

    // Builds today's snapshot; each nutrient must be a finite, non-negative number and calories must be positive.
    public static LinkedHashMap buildSnapshot(Map stagedPayload) {
        Instant now = Instant.now();
        ZoneId zone = ZoneId.systemDefault();
        LocalDate localDate = now.atZone(zone).toLocalDate();
        // The staged date must equal today in the device zone as LocalDate.toString writes it
        // (yyyy-MM-dd), so a payload staged the day before is rejected.
        if (!localDate.toString().equals(stagedPayload.get("date"))) {
            throw new IllegalArgumentException("Target date must be today");
        }
        Pair[] fields = new Pair[6];
        fields[0] = new Pair("schema_version", 1);
        fields[1] = new Pair("date", localDate.toString());
        fields[2] = new Pair("timezone", zone.getId());
        fields[3] = new Pair("published_at_ms", Long.valueOf(now.toEpochMilli()));
        // The day bounds are the starts of today and tomorrow, so a day with a daylight-saving
        // change spans 23 or 25 hours, not 24.
        fields[4] = new Pair("day_start_ms", Long.valueOf(localDate.atStartOfDay(zone).toInstant().toEpochMilli()));
        fields[5] = new Pair("day_end_ms", Long.valueOf(localDate.plusDays(1L).atStartOfDay(zone).toInstant().toEpochMilli()));
        LinkedHashMap snapshot = new LinkedHashMap(MapsKt.mapCapacity(6));
        MapsKt.putAll(snapshot, fields);
        for (String key : (List<String>) nutritionKeys) {
            Object value = stagedPayload.get(key);
            Number number = value instanceof Number ? (Number) value : null;
            if (number == null) {
                throw new IllegalStateException("Missing " + key);
            }
            double amount = number.doubleValue();
            // NaN and infinities fail the abs check because those comparisons are false; negatives
            // fail the second check. Calories must also be above zero, e.g. calories 0.0 throws
            // while fiber 0.0 passes.
            if (!(Math.abs(amount) <= Double.MAX_VALUE) || !(amount >= 0.0d) || (key.equals("calories") && !(amount > 0.0d))) {
                throw new IllegalArgumentException("Invalid " + key);
            }
            snapshot.put(key, Double.valueOf(amount));
        }
        return snapshot;
    }
}
