// Part of the Dart-side stand-in (DartSideExample): the Dart side's target publication and the apps that read the target.
package dartside;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.obledex.app.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.time.LocalDate;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls-file keys: "storedSnapshot" (written as the target_sync snapshot before the start, e.g. one
 * left from an earlier day), "dartTarget" (what the Dart side publishes, both when the foreground
 * engine is asked "publishTodayInBackground" and from the headless "publishBackgroundTarget"
 * entrypoint), "dartReply" (what the foreground Dart side answers; default: whether its publish went
 * through), "broadcast" (an intent action sent after the work), "queries" (projections to query
 * content://com.obledex.app.targets/v1/today with at the end; null for all columns). A "date" of
 * "today" or "yesterday" in these and in calls on the target channel becomes that ISO date.
 */
public final class TargetHost implements DartSideExample.HostPart {
    public static final String CHANNEL = "com.obledex.app/background_target_publication";
    public static final Uri TODAY = Uri.parse("content://com.obledex.app.targets/v1/today");

    @Override
    public void before(JSONObject file) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (file.has("storedSnapshot")) {
            context.getSharedPreferences("target_sync", 0).edit()
                    .putString("snapshot", withDates(file.get("storedSnapshot")).toString()).commit();
        }
        if (!file.has("dartTarget")) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> target = (Map<String, Object>) DartSideExample.toJava(withDates(file.getJSONObject("dartTarget")));
        Boolean reply = file.has("dartReply") ? file.getBoolean("dartReply") : null;
        registerEntrypoint(target);
        // The foreground Dart side starts with the activity's engine.
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostCreated(Activity activity, Bundle state) {
                if (activity instanceof MainActivity) {
                    answerPublishRequests(((MainActivity) activity).getFlutterEngine().getDartExecutor().getBinaryMessenger(), target, reply);
                }
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    @Override
    public void beforeCall(JSONObject call) throws Exception {
        if (CHANNEL.equals(call.getString("channel")) && call.has("arguments")) {
            call.put("arguments", withDates(call.get("arguments")));
        }
    }

    @Override
    public void after(JSONObject file, MainActivity activity) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (file.has("broadcast")) {
            System.out.println(new JSONObject().put("broadcast", file.getString("broadcast")));
            context.sendBroadcast(new Intent(file.getString("broadcast")));
            shadowOf(getMainLooper()).idle();
        }
        JSONArray queries = file.optJSONArray("queries");
        for (int i = 0; queries != null && i < queries.length(); i++) {
            JSONArray projection = queries.optJSONArray(i);
            String[] columns = null;
            if (projection != null) {
                columns = new String[projection.length()];
                for (int c = 0; c < columns.length; c++) {
                    columns[c] = projection.getString(c);
                }
            }
            JSONObject line = new JSONObject().put("query", projection == null ? JSONObject.NULL : projection);
            try {
                line.put("rows", rows(context, columns));
            } catch (IllegalArgumentException e) {
                line.put("error", e.getMessage());
            }
            System.out.println(line);
        }
    }

    /** The foreground Dart side: asked to publish, it publishes target on the channel, then answers. Counts the requests. */
    public static AtomicInteger answerPublishRequests(BinaryMessenger messenger, Map<String, Object> target, Boolean reply) {
        AtomicInteger requests = new AtomicInteger();
        messenger.setDartHandler(CHANNEL, (call, result) -> {
            if (!"publishTodayInBackground".equals(call.method)) {
                result.notImplemented();
                return;
            }
            requests.incrementAndGet();
            messenger.callFromDart(CHANNEL, "publish", target, new MethodChannel.Result() {
                @Override public void success(Object value) {
                    answer(result, DartSideExample.json("success", value), reply != null ? reply : true);
                }

                @Override public void error(String code, String message, Object details) {
                    answer(result, DartSideExample.json("error", code), reply != null ? reply : false);
                }

                @Override public void notImplemented() {
                    answer(result, DartSideExample.json("notImplemented", true), reply != null ? reply : false);
                }
            });
        });
        return requests;
    }

    private static void answer(MethodChannel.Result result, JSONObject publish, boolean reply) {
        try {
            System.out.println(new JSONObject().put("dart", "publishTodayInBackground").put("publish", publish).put("reply", reply));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        result.success(reply);
    }

    /** The headless Dart side: the "publishBackgroundTarget" entrypoint sends target on the channel. */
    public static void registerEntrypoint(Map<String, Object> target) {
        DartExecutor.registerEntrypoint("publishBackgroundTarget",
                engine -> engine.getDartExecutor().getBinaryMessenger().callFromDart(CHANNEL, "publish", target, null));
    }

    /** Queries today's target as another app would; each row as column → value. */
    public static JSONArray rows(Context context, String[] projection) throws Exception {
        JSONArray rows = new JSONArray();
        try (Cursor cursor = context.getContentResolver().query(TODAY, projection, null, null, null)) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int c = 0; c < cursor.getColumnCount(); c++) {
                    int type = cursor.getType(c);
                    row.put(cursor.getColumnName(c), type == Cursor.FIELD_TYPE_INTEGER ? cursor.getLong(c)
                            : type == Cursor.FIELD_TYPE_FLOAT ? cursor.getDouble(c)
                            : type == Cursor.FIELD_TYPE_NULL ? JSONObject.NULL : cursor.getString(c));
                }
                rows.put(row);
            }
        }
        return rows;
    }

    /** A "date" of "today" or "yesterday" becomes that ISO date (system zone). */
    static Object withDates(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject copy = new JSONObject(json.toString());
            for (Iterator<String> keys = copy.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = copy.get(key);
                if (key.equals("date") && "today".equals(value)) {
                    copy.put(key, LocalDate.now().toString());
                } else if (key.equals("date") && "yesterday".equals(value)) {
                    copy.put(key, LocalDate.now().minusDays(1).toString());
                }
            }
            return copy;
        }
        return json;
    }
}
