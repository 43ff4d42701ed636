// Part of the Dart-side stand-in (DartSideExample): the Health Connect permission screen and the provider.
// Calls-file keys, all under "healthConnect" (each optional):
//   "installed": false              plays Health Connect absent (default true);
//   "grant": [permission, ...]      what the permission screen grants of what is asked (default: all asked);
//   "otherApps": [{"packageName", "label", "nutrition": [{"startTime", "calories", "protein", "carbs",
//                  "fat", "fiber"}], "weights": [{"time", "kg"}]}]
//                                   records other apps wrote before the start (times in epoch ms); an app
//                                   with a "label" is installed on the device under that label.
package dartside;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.records.NutritionRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.WeightRecord;
import androidx.health.connect.client.units.Energy;
import androidx.health.connect.client.units.Mass;

import com.obledex.app.MainActivity;

import healthconnectstub.HealthConnectStub;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public final class HealthConnectHost implements DartSideExample.HostPart {
    private JSONArray grant;

    @Override
    public void before(JSONObject file) throws Exception {
        JSONObject config = file.optJSONObject("healthConnect");
        if (config == null) {
            return;
        }
        HealthConnectStub.installed = config.optBoolean("installed", true);
        grant = config.optJSONArray("grant");
        JSONArray apps = config.optJSONArray("otherApps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            String packageName = app.getString("packageName");
            if (app.has("label")) {
                installApp(packageName, app.getString("label"));
            }
            List<Record> records = new ArrayList<>();
            JSONArray nutrition = app.optJSONArray("nutrition");
            for (int j = 0; nutrition != null && j < nutrition.length(); j++) {
                JSONObject meal = nutrition.getJSONObject(j);
                records.add(nutrition(packageName, Instant.ofEpochMilli(meal.getLong("startTime")), grams(meal, "calories"),
                        grams(meal, "protein"), grams(meal, "carbs"), grams(meal, "fat"), grams(meal, "fiber")));
            }
            JSONArray weights = app.optJSONArray("weights");
            for (int j = 0; weights != null && j < weights.length(); j++) {
                JSONObject weight = weights.getJSONObject(j);
                records.add(weight(packageName, Instant.ofEpochMilli(weight.getLong("time")), weight.getDouble("kg")));
            }
            insert(records);
        }
    }

    /** The Health Connect permission screen: answers the request MainActivity's launcher made. */
    @Override
    public void whileWaiting(MainActivity activity) throws Exception {
        answerPermissionRequest(activity, grant == null ? null : toSet(grant));
    }

    /**
     * Answers a pending Health Connect permission request as the screen would, granting what was asked
     * and is in {@code grants} (all asked when null); false when no request is pending.
     */
    public static boolean answerPermissionRequest(Activity activity, Set<String> grants) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
        if (started == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            return false;
        }
        String[] asked = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        Set<String> granted = new LinkedHashSet<>(asked == null ? List.of() : Arrays.asList(asked));
        if (granted.isEmpty() || !granted.stream().allMatch(name -> name.startsWith("android.permission.health."))) {
            return false; // not Health Connect's screen: left for whoever answers it
        }
        shadow.getNextStartedActivityForResult();
        if (grants != null) {
            granted.retainAll(grants);
        }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, HealthConnectStub.permissionResultIntent(granted));
        return true;
    }

    /** Installs an app on the device under a label, as the package manager then reports it. */
    public static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A 20-minute meal that another app wrote. */
    public static NutritionRecord nutrition(String packageName, Instant start, Double calories, Double protein,
            Double carbs, Double fat, Double fiber) {
        Instant end = start.plusSeconds(1200);
        Mass none = null;
        return new NutritionRecord(start, offset(start), end, offset(end), HealthConnectStub.originMetadata(packageName),
                none, none, none, calories == null ? null : Energy.kilocalories(calories), null, // biotin … energyFromFat
                none, none, none, none, mass(fiber), // chloride, cholesterol, chromium, copper, dietaryFiber
                none, none, none, none, none, none, none, none, none, none, none, none, none, // folate … potassium
                mass(protein), none, none, none, none, none, none, // protein, riboflavin … thiamin
                mass(carbs), mass(fat), // totalCarbohydrate, totalFat
                none, none, none, none, none, none, none, none, none, none, // transFat … zinc
                null, 0); // name, mealType (unknown)
    }

    /** A weight that another app wrote. */
    public static WeightRecord weight(String packageName, Instant time, double kg) {
        return new WeightRecord(time, offset(time), Mass.kilograms(kg), HealthConnectStub.originMetadata(packageName));
    }

    /** Writes records through the client, as the apps named in their metadata would. */
    public static void insert(List<Record> records) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HealthConnectClient client = HealthConnectClient.getOrCreate(context);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> client.insertRecords(records, continuation));
    }

    private static java.time.ZoneOffset offset(Instant time) {
        return ZoneId.systemDefault().getRules().getOffset(time);
    }

    private static Mass mass(Double grams) {
        return grams == null ? null : Mass.grams(grams);
    }

    private static Double grams(JSONObject object, String key) {
        return object.has(key) ? object.optDouble(key) : null;
    }

    private static Set<String> toSet(JSONArray array) throws Exception {
        Set<String> set = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            set.add(array.getString(i));
        }
        return set;
    }
}
