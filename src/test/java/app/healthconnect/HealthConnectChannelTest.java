/*
 * Drives the health_connect method channel through the activity's engine. It covers permission
 * requests and status, seeding debug data, reading weight and nutrition, listing nutrition
 * origins, argument and permission errors, availability, and opening settings. Each test first
 * sets granted permissions on HealthConnectStub or inserts records through HealthConnectHost. It
 * then calls the channel and checks the reply's success, error, message or notImplemented entry.
 * Helpers build every time argument from DAY plus minutes in the system default zone, so expected
 * epoch millis follow the device's local midnights.
 */
package app.healthconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.health.connect.client.HealthConnectClient;

import dartside.HealthConnectHost;

import healthconnectstub.HealthConnectStub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import testsupport.AppTestCase;

/** The com.obledex.app/health_connect channel against the Health Connect stand-in. */
public class HealthConnectChannelTest extends AppTestCase {
    private static final String CHANNEL = "com.obledex.app/health_connect";
    /**
     * These are the four permission names the channel reports; in the expected lists below the
     * read pair always comes before the write pair.
     */
    private static final String READ_WEIGHT = "android.permission.health.READ_WEIGHT";
    private static final String READ_NUTRITION = "android.permission.health.READ_NUTRITION";
    private static final String WRITE_WEIGHT = "android.permission.health.WRITE_WEIGHT";
    private static final String WRITE_NUTRITION = "android.permission.health.WRITE_NUTRITION";
    /**
     * DAY is the fixed local day that every seed window and read range starts from.
     */
    private static final LocalDate DAY = LocalDate.of(2025, 3, 1);

    @Test
    public void permissionsAreRequestedReportedAndRevoked() throws Exception {
        // A fresh installation reports available, and its status stays notRequested until a
        // request has been answered.
        assertEquals("available", call(CHANNEL, "getAvailabilityStatus", null).get("success"));
        assertEquals("notRequested", status());
        // The permission screen (the start's host part) grants everything asked.
        assertEquals(List.of(READ_WEIGHT, READ_NUTRITION), list(call(CHANNEL, "requestPermissions", Map.of())));
        assertEquals("granted", status());
        // With includeWrite true, the two write permissions are asked for as well, and all four
        // come back in read-then-write order.
        assertEquals(List.of(READ_WEIGHT, READ_NUTRITION, WRITE_WEIGHT, WRITE_NUTRITION),
                list(call(CHANNEL, "requestPermissions", Map.of("includeWrite", true))));
        // Revoking answers true and returns the status to notRequested, so the next request below
        // starts from nothing.
        assertEquals(true, call(CHANNEL, "revokePermissions", null).get("success"));
        assertEquals("notRequested", status());
        // send leaves this request open, so the test can answer it by hand with only
        // READ_NUTRITION granted.
        AtomicReference<Object> reply = send("requestPermissions", Map.of());
        assertTrue(HealthConnectHost.answerPermissionRequest(activity, Set.of(READ_NUTRITION)));
        assertEquals(List.of(READ_NUTRITION), reply.get());
        // Only one of the two read permissions granted yields partial rather than granted.
        assertEquals("partial", status());
        // A method the channel does not serve, such as getStepCount, is answered notImplemented.
        assertTrue(call(CHANNEL, "getStepCount", null).has("notImplemented"));
    }

    @Test
    public void aSecondRequestWhileOneIsPendingIsRefused() throws Exception {
        // send returns before any answer, so this first request is still pending when the next
        // call arrives.
        AtomicReference<Object> first = send("requestPermissions", Map.of());
        // While the first request is pending, a second one fails at once instead of queueing.
        assertEquals("health_connect_permission_request_pending", call(CHANNEL, "requestPermissions", Map.of()).get("error"));
        // A null answer is given here. Idling the main looper lets the deferred reply reach the
        // first caller, and the assertion shows that a null answer grants both read permissions.
        HealthConnectHost.answerPermissionRequest(activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(READ_WEIGHT, READ_NUTRITION), first.get());
        // The answer frees the way for a new request.
        assertEquals(List.of(READ_WEIGHT, READ_NUTRITION), list(call(CHANNEL, "requestPermissions", Map.of())));
    }

    @Test
    public void seedThenReadGivesOneWeightAndOneNutritionTotalPerDay() throws Exception {
        grantAll();
        // Three days with two meals each: one weight record per day and one nutrition record per
        // meal per day, giving 3, 3 and 3 × 2 = 6.
        JSONObject counts = call(CHANNEL, "seedDebugData", seed(3, meal(480, "BREAKFAST", 400), meal(750, "lunch", 700))).getJSONObject("success");
        assertEquals(3, counts.getInt("seededWeightDays"));
        assertEquals(3, counts.getInt("seededWeightRecords"));
        assertEquals(6, counts.getInt("seededNutritionRecords"));
        // Seeding again deletes the earlier seed first.
        call(CHANNEL, "seedDebugData", seed(3, meal(480, "BREAKFAST", 400), meal(750, "lunch", 700)));
        // The read spans three days from DAY's midnight, matching the three seeded days.
        JSONObject read = read(Map.of()).getJSONObject("success");
        JSONArray weights = read.getJSONArray("weightRecords");
        // Three weights after two seeds show that the first seed's records were removed, not
        // doubled.
        assertEquals(3, weights.length());
        // The seeded weight decreases from 84.5 kg on the first day to 84.26 kg on the third.
        assertEquals(84.5, weights.getJSONObject(0).getDouble("weightKg"), 1e-9);
        assertEquals(84.26, weights.getJSONObject(2).getDouble("weightKg"), 1e-9);
        assertEquals("com.obledex.app", weights.getJSONObject(0).getString("sourceAppId"));
        JSONArray nutrition = read.getJSONArray("nutritionRecords");
        assertEquals(3, nutrition.length());
        // The second day's 400 and 700 kcal meals come back as one daily total of 1100. The
        // lower-case "lunch" meal type is accepted alongside "BREAKFAST".
        assertEquals(1100, nutrition.getJSONObject(1).getDouble("calories"), 1e-9);
        // Each daily total starts at that day's local midnight, here the second day's.
        assertEquals(epochMilli(DAY.plusDays(1), 0), nutrition.getJSONObject(1).getLong("dateFrom"));
        JSONObject diagnostics = read.getJSONObject("diagnostics");
        // The raw count stays at 3 after the second seed, again showing the earlier seed was
        // deleted.
        assertEquals(3, diagnostics.getInt("rawWeightRecordCount"));
        assertEquals(List.of("com.obledex.app"), list(diagnostics.getJSONArray("weightSources")));
    }

    @Test
    public void theLatestWeightOfEachLocalDayIsKept() throws Exception {
        grantAll();
        // DAY has two readings from different apps, 80 at 08:00 and 81 at 20:00, and the next day
        // has one reading of 79 at 09:00. They are inserted out of time order.
        HealthConnectHost.insert(List.of(
                HealthConnectHost.weight("com.example.scale", at(DAY.plusDays(1), 9 * 60), 79),
                HealthConnectHost.weight("com.example.scale", at(DAY, 20 * 60), 81),
                HealthConnectHost.weight("com.example.tracker", at(DAY, 8 * 60), 80)));
        // With includeNutrition false, only weights are read.
        JSONObject read = read(Map.of("includeNutrition", false)).getJSONObject("success");
        JSONArray weights = read.getJSONArray("weightRecords");
        assertEquals(2, weights.length());
        // For DAY the 20:00 reading of 81 wins over the 08:00 reading of 80 even though another
        // app logged it. The results come out in day order.
        assertEquals(81, weights.getJSONObject(0).getDouble("weightKg"), 1e-9);
        assertEquals(79, weights.getJSONObject(1).getDouble("weightKg"), 1e-9);
        // Diagnostics count all three raw readings from before the per-day reduction.
        assertEquals(3, read.getJSONObject("diagnostics").getInt("rawWeightRecordCount"));
    }

    @Test
    public void nutritionTotalsFollowTheSourceFilterAndLeaveMissingNutrientsNull() throws Exception {
        grantAll();
        // The nutrition helper takes calories, protein and three more optional nutrients, the last
        // of which is read back as fiber. The tracker's record leaves those three null.
        HealthConnectHost.insert(List.of(
                HealthConnectHost.nutrition("com.example.tracker", at(DAY, 13 * 60), 500.0, 30.0, null, null, null),
                HealthConnectHost.nutrition("com.example.other", at(DAY, 9 * 60), 200.0, 10.0, 20.0, 5.0, 3.0)));
        // With no source filter, both apps' records on DAY are summed to 500 + 200 = 700 calories.
        // Fiber is 3, taken from the only record that has it, and the source name reads
        // aggregated.
        JSONObject all = read(Map.of("includeWeight", false)).getJSONObject("success").getJSONArray("nutritionRecords").getJSONObject(0);
        assertEquals(700, all.getDouble("calories"), 1e-9);
        assertEquals(3, all.getDouble("fiber"), 1e-9);
        assertEquals("aggregated", all.getString("sourceName"));
        // Filtering to the tracker keeps only its 500 kcal record.
        JSONArray days = read(Map.of("includeWeight", false, "nutritionSourceAppId", "com.example.tracker"))
                .getJSONObject("success").getJSONArray("nutritionRecords");
        assertEquals(500, days.getJSONObject(0).getDouble("calories"), 1e-9);
        // Fiber stays null, not zero, when no kept record reports it.
        assertTrue(days.getJSONObject(0).isNull("fiber"));
        assertEquals("com.example.tracker", days.getJSONObject(0).getString("sourceAppId"));
        assertTrue(days.getJSONObject(1).isNull("calories")); // a day with nothing logged
    }

    @Test
    public void readsAndOriginDiscoveryPagePastTheFirstPage() throws Exception {
        grantAll();
        // Installing the tracker with a label lets origin discovery report a display name for that
        // package.
        HealthConnectHost.installApp("com.example.tracker", "Example Tracker");
        // Sixty seeded days give 60 weight and 60 nutrition records, more than one page.
        call(CHANNEL, "seedDebugData", seed(60, meal(480, "SNACK", 150)));
        // Read in time order, these come after the first page of 50.
        HealthConnectHost.insert(List.of(
                HealthConnectHost.nutrition("com.example.unlisted", at(DAY.plusDays(59), 20 * 60), 100.0, null, null, null, null),
                HealthConnectHost.nutrition("com.example.tracker", at(DAY.plusDays(58), 20 * 60), 100.0, null, null, null, null)));
        // All 60 weights must come back, which needs more than the first page of 50.
        JSONObject read = call(CHANNEL, "readRecords", Map.of("startTime", epochMilli(DAY, 0),
                "endTime", epochMilli(DAY.plusDays(60), 0), "includeNutrition", false)).getJSONObject("success");
        assertEquals(60, read.getJSONArray("weightRecords").length());
        // Origins over the same 60 days must include the two records inserted late, which lie past
        // the first page.
        JSONArray origins = call(CHANNEL, "listNutritionOrigins", Map.of("startTime", epochMilli(DAY, 0),
                "endTime", epochMilli(DAY.plusDays(60), 0))).getJSONArray("success");
        // Three origins are expected: the installed tracker with its label, the unlisted package
        // with its package name as display name, and the app's own seeded records last.
        assertEquals(3, origins.length());
        assertEquals("com.example.tracker", origins.getJSONObject(0).getString("packageName"));
        assertEquals("Example Tracker", origins.getJSONObject(0).getString("displayName"));
        assertEquals("com.example.unlisted", origins.getJSONObject(1).getString("displayName"));
        assertEquals("com.obledex.app", origins.getJSONObject(2).getString("packageName"));
    }

    @Test
    public void invalidArgumentsAreRefused() throws Exception {
        grantAll();
        // readRecords without endTime and listNutritionOrigins without startTime are refused as
        // invalid arguments.
        assertEquals("invalid_arguments", call(CHANNEL, "readRecords", Map.of("startTime", 1L)).get("error"));
        assertEquals("invalid_arguments", call(CHANNEL, "listNutritionOrigins", Map.of("endTime", 1L)).get("error"));
        // Zero days, an empty meal list and a missing windowEnd are each refused as
        // invalid_arguments.
        Map<String, Object> noDays = seed(0, meal(480, "SNACK", 150));
        Map<String, Object> noMeals = seed(1);
        Map<String, Object> noEnd = seed(1, meal(480, "SNACK", 150));
        noEnd.remove("windowEnd");
        for (Map<String, Object> arguments : List.of(noDays, noMeals, noEnd)) {
            assertEquals("invalid_arguments", call(CHANNEL, "seedDebugData", arguments).get("error"));
        }
        // The copy into a HashMap is needed because Map.of is immutable. A meal without
        // offsetMinutes gets past the argument check but fails while seeding, so it reports a seed
        // failure instead.
        Map<String, Object> noOffset = new HashMap<>(meal(480, "SNACK", 150));
        noOffset.remove("offsetMinutes");
        assertEquals("health_connect_seed_failed", call(CHANNEL, "seedDebugData", seed(1, noOffset)).get("error"));
    }

    @Test
    public void aMissingPermissionFailsTheCall() throws Exception {
        // Only nutrition read is granted, so a default read, which includes weight, fails with a
        // message naming the weight permission.
        HealthConnectStub.grant(Set.of(READ_NUTRITION));
        JSONObject failed = read(Map.of());
        assertEquals("health_connect_read_failed", failed.get("error"));
        assertEquals("Weight read permission is not granted in Health Connect.", failed.get("message"));
        // Turning weight off makes the same read succeed with only nutrition read granted.
        assertTrue(read(Map.of("includeWeight", false)).has("success"));
        // Seeding fails without write permissions.
        assertEquals("health_connect_seed_failed", call(CHANNEL, "seedDebugData", seed(1, meal(480, "SNACK", 150))).get("error"));
        // reset clears the earlier grant, so from here only weight read is held.
        HealthConnectStub.reset();
        HealthConnectStub.grant(Set.of(READ_WEIGHT));
        // Without nutrition read, the default read fails.
        assertEquals("health_connect_read_failed", read(Map.of()).get("error"));
        // Origin listing needs nutrition read too, but it reports its own error code.
        assertEquals("health_connect_origin_read_failed", call(CHANNEL, "listNutritionOrigins",
                Map.of("startTime", epochMilli(DAY, 0), "endTime", epochMilli(DAY.plusDays(1), 0))).get("error"));
    }

    @Test
    public void withoutHealthConnectTheCallsSayUnavailable() throws Exception {
        // With Health Connect marked not installed, availability and status both read unavailable,
        // yet revoking still answers true.
        HealthConnectStub.installed = false;
        assertEquals("unavailable", call(CHANNEL, "getAvailabilityStatus", null).get("success"));
        assertEquals("unavailable", status());
        assertEquals(true, call(CHANNEL, "revokePermissions", null).get("success"));
        for (String method : List.of("requestPermissions", "readRecords", "listNutritionOrigins", "seedDebugData")) {
            // Each listed method fails as unavailable even with empty arguments. The method name
            // is the assertion message, so a failure names the call.
            assertEquals(method, "health_connect_unavailable", call(CHANNEL, method, Map.of()).get("error"));
        }
    }

    @Test
    public void openSettingsStartsTheSettingsScreenOrItsFallback() throws Exception {
        // With no activity resolving the client's settings action, openSettings starts the
        // MANAGE_HEALTH_DATA screen instead.
        assertEquals(true, call(CHANNEL, "openSettings", null).get("success"));
        assertEquals("android.health.connect.action.MANAGE_HEALTH_DATA", shadowOf(activity).getNextStartedActivity().getAction());
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.google.android.apps.healthdata";
        settings.activityInfo.name = "SettingsActivity";
        Intent settingsIntent = new Intent(HealthConnectClient.getHealthConnectSettingsAction());
        // Registering a resolvable activity for the client's settings action makes the next
        // openSettings start that action.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(settingsIntent, settings);
        assertEquals(true, call(CHANNEL, "openSettings", null).get("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(settingsIntent.getAction(), started.getAction());
        // The started settings intent carries launch flags.
        assertFalse(started.getFlags() == 0);
    }

    private String status() throws Exception {
        return (String) call(CHANNEL, "getPermissionStatus", null).get("success");
    }

    private static void grantAll() {
        HealthConnectStub.grant(Set.of(READ_WEIGHT, READ_NUTRITION, WRITE_WEIGHT, WRITE_NUTRITION));
    }

    /** Sends a call without waiting, for a reply that comes later. */
    private AtomicReference<Object> send(String method, Object arguments) {
        AtomicReference<Object> reply = new AtomicReference<>();
        // callFromDart delivers the call as if from Dart and returns without waiting. The callback
        // stores the success value, the error code or the word notImplemented, so the outcome can
        // be checked later by value.
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().callFromDart(CHANNEL, method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) {
                reply.set(result);
            }

            @Override public void error(String code, String message, Object details) {
                reply.set(code);
            }

            @Override public void notImplemented() {
                reply.set("notImplemented");
            }
        });
        return reply;
    }

    private static List<Object> list(JSONObject reply) throws Exception {
        // Unwraps the success array of a reply so it can be compared with List.of.
        return list(reply.getJSONArray("success"));
    }

    private static List<Object> list(JSONArray array) throws Exception {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.get(i));
        }
        return list;
    }

    /** readRecords over the first three days of DAY's month, with extra arguments. */
    private JSONObject read(Map<String, Object> extra) throws Exception {
        // The caller's extras are copied first, so the startTime and endTime put below always
        // override any the caller passed.
        Map<String, Object> arguments = new HashMap<>(extra);
        arguments.put("startTime", epochMilli(DAY, 0));
        arguments.put("endTime", epochMilli(DAY.plusDays(3), 0));
        return call(CHANNEL, "readRecords", arguments);
    }

    @SafeVarargs
    private static Map<String, Object> seed(int days, Map<String, Object>... meals) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("days", days);
        arguments.put("windowStart", epochMilli(DAY, 0));
        // windowEnd is one millisecond before the midnight that ends the last day. For days = 3 it
        // is DAY plus three days at midnight, minus 1 ms.
        arguments.put("windowEnd", epochMilli(DAY.plusDays(days), 0) - 1);
        arguments.put("clientRecordVersion", 1L);
        arguments.put("meals", List.of(meals));
        return arguments;
    }

    private static Map<String, Object> meal(int offsetMinutes, String mealType, double calories) {
        // Every meal carries 20.0 protein; only offset, meal type and calories vary. The result is
        // immutable, as Map.of always is.
        return Map.of("offsetMinutes", offsetMinutes, "mealType", mealType, "calories", calories, "protein", 20.0);
    }

    private static Instant at(LocalDate day, int minutes) {
        // The minutes are added to DAY's local midnight in the system default zone, so at(DAY, 13
        // * 60) is 13:00 local time on a day without a clock change.
        return day.atStartOfDay(ZoneId.systemDefault()).plusMinutes(minutes).toInstant();
    }

    private static long epochMilli(LocalDate day, int minutes) {
        return at(day, minutes).toEpochMilli();
    }
}
