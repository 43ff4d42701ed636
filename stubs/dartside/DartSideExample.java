// Stand-in for the app's Dart side (the Flutter part, not in this repository), written for this
// project: the start example. It starts MainActivity under Robolectric, sends the channel calls of a
// JSON file to the activity's engine in order, prints each reply as one JSON line, then runs the
// WorkManager work that is due and prints each worker's result.
package dartside;

import android.content.Context;

import androidx.startup.AppInitializer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkManagerInitializer;
import androidx.work.WorkQuery;

import com.obledex.app.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DartSideExample {
    /** What the Dart side, the user or the device does around the calls, one part per feature. */
    public interface HostPart {
        /** Before the activity starts, with the whole calls file. */
        default void before(JSONObject file) throws Exception {
        }

        /** Before a call is sent; may rewrite its arguments. */
        default void beforeCall(JSONObject call) throws Exception {
        }

        /** While a reply is awaited, e.g. a screen the call opened answers. */
        default void whileWaiting(MainActivity activity) throws Exception {
        }

        /** After the calls and the due work. */
        default void after(JSONObject file, MainActivity activity) throws Exception {
        }
    }

    public static final List<HostPart> PARTS = List.of(new HealthConnectHost(), new IntegrityHost(), new SnapshotHost(),
            new RetentionHost(), new TargetHost(), new PhotoHost());

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: DartSideExample <calls.json>");
            System.exit(2);
        }
        System.setProperty("dartside.calls", args[0]);
        org.junit.runner.Result run = JUnitCore.runClasses(DartSideExample.class);
        for (Failure failure : run.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("dartside.calls"))), StandardCharsets.UTF_8));
        Context context = RuntimeEnvironment.getApplication();
        for (HostPart part : PARTS) {
            part.before(file);
        }
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        JSONArray calls = file.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            for (HostPart part : PARTS) {
                part.beforeCall(call);
            }
            JSONObject line = new JSONObject().put("channel", call.getString("channel")).put("method", call.getString("method"));
            line.put("reply", send(controller.get(), call.getString("channel"), call.getString("method"), toJava(call.opt("arguments"))));
            System.out.println(line);
        }
        // Time passes for the work that waits, e.g. the hourly publication.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(file.optLong("advanceClockMinutes")));
        runDueWork(context);
        for (HostPart part : PARTS) {
            part.after(file, controller.get());
        }
        controller.pause().stop().destroy();
    }

    /** Sends one call as the Dart side would and waits for its reply, idling the main looper. */
    public static JSONObject send(MainActivity activity, String channel, String method, Object arguments) throws Exception {
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        messenger.callFromDart(channel, method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) {
                reply.set(json("success", result));
            }

            @Override public void error(String code, String message, Object details) {
                reply.set(new JSONObject(Map.of("error", code, "message", message == null ? JSONObject.NULL : message)));
            }

            @Override public void notImplemented() {
                reply.set(json("notImplemented", true));
            }
        });
        for (int waited = 0; reply.get() == null && waited < 30_000; waited += 10) {
            shadowOf(getMainLooper()).idle();
            for (HostPart part : PARTS) {
                part.whileWaiting(activity);
            }
            Thread.sleep(10);
        }
        return reply.get() != null ? reply.get() : json("error", "no_reply");
    }

    static JSONObject json(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value == null ? JSONObject.NULL : value);
        return new JSONObject(map);
    }

    /** Runs the work whose time has come and prints how each worker ended. */
    public static void runDueWork(Context context) throws Exception {
        WorkManager workManager = WorkManager.getInstance(context);
        WorkQuery enqueued = WorkQuery.fromStates(WorkInfo.State.ENQUEUED);
        List<WorkInfo> due = new ArrayList<>();
        for (WorkInfo info : workManager.getWorkInfos(enqueued).get()) {
            if (info.getNextScheduleTimeMillis() <= ShadowSystem.currentTimeMillis()) {
                due.add(info);
            }
        }
        for (WorkInfo before : due) {
            WorkInfo after = before;
            for (int waited = 0; waited < 30_000; waited += 10) {
                shadowOf(getMainLooper()).idle();
                after = workManager.getWorkInfoById(before.getId()).get();
                // A run counts as over once the work is finished or back in the queue.
                if (after == null || after.getState().isFinished() || after.getState() == WorkInfo.State.ENQUEUED
                        && (after.getRunAttemptCount() > before.getRunAttemptCount()
                        || after.getNextScheduleTimeMillis() != before.getNextScheduleTimeMillis())) {
                    break;
                }
                Thread.sleep(10);
            }
            String result = after == null ? "gone" : after.getState() == WorkInfo.State.SUCCEEDED ? "success"
                    : after.getState() == WorkInfo.State.FAILED ? "failure"
                    : after.getRunAttemptCount() > before.getRunAttemptCount() ? "retry"
                    : after.getNextScheduleTimeMillis() != before.getNextScheduleTimeMillis() ? "success" : after.getState().name();
            System.out.println(new JSONObject().put("work", new JSONArray(before.getTags())).put("result", result));
        }
    }

    /** JSON values as the standard codec hands them to the platform: maps, lists, numbers, strings. */
    public static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
