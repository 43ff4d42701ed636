/*
 * Keeps at most one daily nutrition target as a JSON string under the key snapshot in the private
 * preferences file target_sync. saveSnapshot checks that the target is for today in the system
 * zone, adds schema and day-boundary metadata, validates each nutrition value and commits
 * synchronously. A null target clears the entry instead. loadSnapshot parses it back, keeps only
 * payload keys, and returns null on any failure or incomplete result.
 */
package app.debug.seed;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.healthconnect.NutritionSnapshotBuilder;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

public final class TargetSnapshotStore {
    public final SharedPreferences prefs;

    public TargetSnapshotStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // SnapshotValidationCoroutine reads this same prefs object directly to test for the
        // snapshot key.
        this.prefs = context.getSharedPreferences("target_sync", Context.MODE_PRIVATE);
    }

    // Stores today's target, or removes the stored one when target is null.
    public final void saveSnapshot(Map target) {
        LinkedHashMap snapshot = null;
        if (target != null) {
            // One Instant feeds the date, published_at_ms and both day bounds, so they agree even
            // when the call lands at midnight.
            Instant now = Instant.now();
            ZoneId zone = ZoneId.systemDefault();
            LocalDate date = now.atZone(zone).toLocalDate();
            // The date entry must equal the ISO-8601 string of today's local date; a missing
            // value, a non-String or another day throws before anything is written.
            if (!Intrinsics.areEqual(target.get("date"), date.toString())) {
                throw new IllegalArgumentException("Target date must be today");
            }
            Pair[] entries = new Pair[6];
            entries[0] = new Pair("schema_version", Integer.valueOf(1));
            entries[1] = new Pair("date", date.toString());
            entries[2] = new Pair("timezone", zone.getId());
            entries[3] = new Pair("published_at_ms", Long.valueOf(now.toEpochMilli()));
            // The bounds are the start of today and the start of tomorrow in the zone, so on a
            // daylight-saving change day the end minus the start is 23 or 25 hours rather than 24.
            entries[4] = new Pair("day_start_ms", Long.valueOf(date.atStartOfDay(zone).toInstant().toEpochMilli()));
            entries[5] = new Pair("day_end_ms", Long.valueOf(date.plusDays(1L).atStartOfDay(zone).toInstant().toEpochMilli()));
            snapshot = new LinkedHashMap(MapsKt.mapCapacity(6));
            MapsKt.putAll(snapshot, entries);
            // Only the metadata and the keys in nutritionKeys are stored; any other entries in
            // target are dropped.
            for (String key : (List<String>) NutritionSnapshotBuilder.nutritionKeys) {
                Object raw = target.get(key);
                // A value that is not a Number, such as a numeric string, counts as missing.
                Number number = raw instanceof Number ? (Number) raw : null;
                if (number == null) {
                    throw new IllegalStateException("Missing " + key);
                }
                double value = number.doubleValue();
                // NaN fails the abs check because every comparison with NaN is false, and
                // infinities exceed MAX_VALUE. Negatives fail for every key, while zero is
                // rejected only for calories.
                if (!(Math.abs(value) <= Double.MAX_VALUE) || value < 0.0d || (Intrinsics.areEqual(key, "calories") && value <= 0.0d)) {
                    throw new IllegalArgumentException("Invalid " + key);
                }
                // Stored as a Double, so an Integer 2000 is written as 2000.0.
                snapshot.put(key, Double.valueOf(value));
            }
        }
        SharedPreferences.Editor editor = this.prefs.edit();
        if (snapshot == null) {
            editor.remove("snapshot");
        } else {
            editor.putString("snapshot", new JSONObject(snapshot).toString());
        }
        // commit writes synchronously and returns false on failure. The validation errors above
        // throw before edit is called, which leaves the previous snapshot untouched.
        if (!editor.commit()) {
            throw new IllegalStateException("Could not persist target");
        }
    }

    // Returns the stored snapshot, or null when it is missing, unreadable or incomplete.
    public final Map loadSnapshot() {
        Object outcome;
        try {
            String stored = this.prefs.getString("snapshot", null);
            Map snapshot = null;
            if (stored != null) {
                JSONObject json = new JSONObject(stored);
                LinkedHashMap values = new LinkedHashMap();
                // JSONObject.get throws when a key is absent, which lands in the catch below and
                // yields null. Stored keys outside payloadKeys are ignored.
                for (String key : NutritionSnapshotBuilder.payloadKeys) {
                    values.put(key, json.get(key));
                }
                if (SnapshotKeys.isComplete(values)) {
                    snapshot = values;
                }
            }
            outcome = snapshot;
        } catch (Throwable error) {
            // Any Throwable, including malformed JSON, becomes a failure value, and the check
            // below turns it into null.
            outcome = ResultKt.createFailure(error);
        }
        if (outcome instanceof Result.Failure) {
            return null;
        }
        return (Map) outcome;
    }
}
