/*
 * Tests how today's nutrition target reaches other apps. A publish call on the target channel
 * stores a JSON snapshot in the "target_sync" preferences, and a content provider serves it as one
 * row. A periodic unique work named "publish-today-target" refreshes a stale or corrupt snapshot
 * by asking the Dart side: the live activity's engine if there is one, otherwise a headless
 * entrypoint. The helpers build a valid target for today, seed a stale snapshot, read rows through
 * TargetHost and script the Dart answer. Validation tests change one field at a time and expect a
 * rejection that leaves the stored snapshot as it was.
 */
package com.obledex.app;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.debug.seed.TargetSnapshotStore;

import dartside.TargetHost;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import testsupport.AppTestCase;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class TargetPublicationTest extends AppTestCase {
    private static final String CHANNEL = TargetHost.CHANNEL;
    /**
     * Opened before each test; the key "snapshot" holds the stored JSON.
     */
    private SharedPreferences prefs;

    @Before
    public void openPrefs() {
        prefs = context.getSharedPreferences("target_sync", 0);
    }

    /**
     * Today's date with fixed macros; only calories varies between tests.
     */
    private static Map<String, Object> target(int calories) {
        Map<String, Object> target = new HashMap<>();
        target.put("date", LocalDate.now().toString());
        target.put("calories", calories);
        target.put("protein", 100);
        target.put("carbs", 250);
        target.put("fat", 70);
        target.put("fiber", 30);
        return target;
    }

    /**
     * The 2000-calorie target with one field replaced; a null value is kept as a null entry rather
     * than removed.
     */
    private static Map<String, Object> with(String key, Object value) {
        Map<String, Object> target = target(2000);
        target.put(key, value);
        return target;
    }

    private void storeStale() {
        // A schema-1 snapshot dated yesterday with no macros; the worker tests treat it as stale
        // and expect a republish.
        prefs.edit().putString("snapshot", "{\"schema_version\":1,\"date\":\"" + LocalDate.now().minusDays(1) + "\"}").commit();
    }

    private JSONArray rows(String... projection) throws Exception {
        // An empty projection is passed as null, which returns every column.
        return TargetHost.rows(context, projection.length == 0 ? null : projection);
    }

    private AtomicInteger dartSide(int calories, Boolean reply) {
        // Makes the activity's engine answer publish requests with the given target. The returned
        // counter records requests; a reply of false is used below to make the publish fail.
        return TargetHost.answerPublishRequests(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), target(calories), reply);
    }

    /** Lets the hourly work come due and runs it; "success" or "retry". */
    private String runPublicationWork() throws Exception {
        WorkManager workManager = WorkManager.getInstance(context);
        // Records attempt count and next schedule time before the run, to compare against
        // afterwards.
        WorkInfo before = workManager.getWorkInfosForUniqueWork("publish-today-target").get().get(0);
        // Advancing by one hour makes the hourly work due.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        for (int waited = 0; waited < 30_000; waited += 10) {
            shadowOf(getMainLooper()).idle();
            WorkInfo now = workManager.getWorkInfosForUniqueWork("publish-today-target").get().get(0);
            // A higher attempt count while enqueued means the worker asked for a retry. This is
            // tested first because a retry also changes the next schedule time.
            if (now.getState() == WorkInfo.State.ENQUEUED && now.getRunAttemptCount() > before.getRunAttemptCount()) {
                return "retry";
            }
            // Same attempt count but a new schedule time means the period completed successfully.
            if (now.getState() == WorkInfo.State.ENQUEUED && now.getNextScheduleTimeMillis() != before.getNextScheduleTimeMillis()) {
                return "success";
            }
            Thread.sleep(10);
        }
        fail("publication work did not run");
        // fail throws, so this null is never returned.
        return null;
    }

    @Test
    public void publishOnTheForegroundChannelIsServedToOtherApps() throws Exception {
        assertEquals(JSONObject.NULL, call(CHANNEL, "publish", target(2000)).get("success"));

        JSONObject row = rows().getJSONObject(0);
        // The full row has eleven columns, including the date and the system zone id.
        assertEquals(11, row.length());
        assertEquals(LocalDate.now().toString(), row.getString("date"));
        assertEquals(ZoneId.systemDefault().getId(), row.getString("timezone"));
        assertEquals(2000, row.getInt("calories"));
        assertEquals(30, row.getInt("fiber"));
        JSONArray chosen = rows("protein", "date");
        assertEquals(1, chosen.length());
        // The projected row keeps the requested column order, protein before date.
        assertEquals("{\"protein\":100,\"date\":\"" + LocalDate.now() + "\"}", chosen.getJSONObject(0).toString());
    }

    @Test
    public void workerWithTheActivityAliveAsksTheForegroundDartSide() throws Exception {
        storeStale();
        AtomicInteger requests = dartSide(2100, null);

        assertEquals("success", runPublicationWork());
        // Exactly one request went to the foreground Dart side.
        assertEquals(1, requests.get());
        assertEquals(2100, rows("calories").getJSONObject(0).getInt("calories"));
    }

    @Test
    public void workerWithoutTheActivityRunsTheHeadlessEntrypoint() throws Exception {
        // The activity is destroyed before the stale snapshot is stored, so the work has no engine
        // to ask and uses the headless entrypoint.
        controller.pause().stop().destroy();
        storeStale();
        TargetHost.registerEntrypoint(target(2200));

        assertEquals("success", runPublicationWork());
        assertEquals(2200, rows("calories").getJSONObject(0).getInt("calories"));
    }

    @Test
    public void dateAndTimeZoneChangesPublishAgainInTheForeground() throws Exception {
        storeStale();
        AtomicInteger requests = dartSide(2300, null);

        // A time-zone change republishes through the foreground side, and a date change triggers a
        // second request.
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, requests.get());
        assertEquals(2300, rows("calories").getJSONObject(0).getInt("calories"));
        context.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, requests.get());
    }

    @Test
    public void publishRejectsAnyTargetButTodaysValidOneAndKeepsTheStoredOne() throws Exception {
        call(CHANNEL, "publish", target(2000));
        String stored = prefs.getString("snapshot", null);
        // Rejected inputs: yesterday's date, a null date or fiber, negative carbs, zero calories,
        // NaN, infinity, and a numeric string.
        Object[][] rejected = {{"date", LocalDate.now().minusDays(1).toString()}, {"date", null}, {"fiber", null},
                {"carbs", -1}, {"calories", 0}, {"fat", Double.NaN}, {"protein", Double.POSITIVE_INFINITY}, {"fat", "70"}};
        for (Object[] change : rejected) {
            JSONObject reply = call(CHANNEL, "publish", with((String) change[0], change[1]));
            assertEquals(change[0] + "=" + change[1], "target_publish_failed", reply.optString("error"));
        }
        // All rejections left the first snapshot untouched. Zero protein is still accepted, so
        // zero is allowed for macros but not for calories.
        assertEquals(stored, prefs.getString("snapshot", null));
        assertEquals(JSONObject.NULL, call(CHANNEL, "publish", with("protein", 0)).get("success"));
    }

    @Test
    public void providerAndStoreServeOnlyASnapshotValidForToday() throws Exception {
        TargetSnapshotStore store = new TargetSnapshotStore(context);
        // Nothing is stored yet, so the provider returns no rows.
        assertEquals(0, rows().length());
        store.saveSnapshot(target(2000));
        JSONObject valid = new JSONObject(prefs.getString("snapshot", null));
        long dayStart = valid.getLong("day_start_ms");
        // Picks a zone that differs from the system one, whatever that is.
        String otherZone = ZoneId.systemDefault().getId().equals("Asia/Tokyo") ? "Europe/Paris" : "Asia/Tokyo";
        // Each entry breaks one rule: schema version or its type, the date, the zone, either day
        // bound, a publish time before day start or a minute ahead, non-positive calories,
        // negative macros, a string fiber, or null carbs.
        Object[][] invalid = {{"schema_version", 2}, {"schema_version", "1"}, {"date", LocalDate.now().minusDays(1).toString()},
                {"timezone", otherZone}, {"day_start_ms", dayStart + 1}, {"day_end_ms", valid.getLong("day_end_ms") - 3_600_000},
                {"published_at_ms", dayStart - 1}, {"published_at_ms", System.currentTimeMillis() + 60_000},
                {"calories", 0}, {"calories", -1}, {"protein", -1}, {"carbs", -1}, {"fat", -1}, {"fiber", -1},
                {"fiber", "30"}, {"carbs", null}};
        for (Object[] change : invalid) {
            // Starts from a fresh copy of the valid snapshot each time, so only one field differs.
            prefs.edit().putString("snapshot", new JSONObject(valid.toString()).put((String) change[0], change[1]).toString()).commit();
            assertEquals(change[0] + "=" + change[1], 0, rows().length());
            assertNull(change[0] + "=" + change[1], store.loadSnapshot());
        }
        // Zero protein passes both the provider and the store.
        prefs.edit().putString("snapshot", new JSONObject(valid.toString()).put("protein", 0).toString()).commit();
        assertEquals(1, rows().length());
        assertNotNull(store.loadSnapshot());
    }

    @Test
    public void providerRejectsOtherUrisQueryArgumentsAndWrites() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        Uri today = TargetHost.TODAY;
        ContentProviderClient client = resolver.acquireContentProviderClient(today);
        // The provider object is called directly for the bad URIs: a trailing slash, version v2
        // and another authority.
        TargetContentProvider provider = (TargetContentProvider) client.getLocalContentProvider();
        assertEquals("vnd.android.cursor.item/vnd.obledex.target.v1", resolver.getType(today));
        for (String uri : new String[] {"content://com.obledex.app.targets/v1/today/", "content://com.obledex.app.targets/v2/today",
                "content://com.example.app.targets/v1/today"}) {
            assertThrows(uri, IllegalArgumentException.class, () -> provider.query(Uri.parse(uri), null, null, null, null));
            assertThrows(uri, IllegalArgumentException.class, () -> provider.getType(Uri.parse(uri)));
        }
        // An unknown column, a selection, selection arguments and a sort order are each refused,
        // and all writes and calls are unsupported.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(today, new String[] {"calories", "secret"}, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(today, null, "calories > 0", null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(today, null, null, new String[] {"0"}, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(today, null, null, null, "calories"));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(today, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(today, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(today, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.call(today, "publish", null, null));
        client.close();
    }

    @Test
    public void workerPublishesOnlyAStaleOrCorruptSnapshotAndRetriesAFailedPublish() throws Exception {
        // The Dart side answers false, so any publish it is asked for fails.
        AtomicInteger requests = dartSide(2000, false);
        // With no snapshot, and again after a fresh publish, the work succeeds without asking
        // Dart, so requests stays 0.
        assertEquals("success", runPublicationWork());
        call(CHANNEL, "publish", target(2000));
        assertEquals("success", runPublicationWork());
        assertEquals(0, requests.get());

        storeStale();
        // A stale snapshot triggers one request; the false answer makes the work retry.
        assertEquals("retry", runPublicationWork());
        assertEquals(1, requests.get());

        controller.pause().stop().destroy();
        prefs.edit().putString("snapshot", "{").commit();
        // The headless side answers zero calories, which is invalid, so the work retries and the
        // corrupt "{" is left in place.
        TargetHost.registerEntrypoint(target(0));
        assertEquals("retry", runPublicationWork());
        assertEquals("{", prefs.getString("snapshot", null));
    }
}
