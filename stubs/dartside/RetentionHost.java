// Part of the Dart-side stand-in (DartSideExample): retention reminders.
// Calls-file keys: in the arguments of a "stage" call on com.obledex.app/retention_notifications, a time
// may be given relative to the start as {"hoursAgo": h} (e.g. "onboardingCompletedAtMillis": {"hoursAgo": 25});
// it is sent as epoch milliseconds, h hours before now. After the calls and the due work, the posted
// notification 7000 (or that none is posted), the stored state.json (or null) and a pending retention
// check with the minutes until it is due are printed.
package dartside;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.obledex.app.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

import static org.robolectric.Shadows.shadowOf;

final class RetentionHost implements DartSideExample.HostPart {
    static final String CHANNEL = "com.obledex.app/retention_notifications";

    @Override
    public void beforeCall(JSONObject call) throws Exception {
        JSONObject arguments = call.optJSONObject("arguments");
        if (!CHANNEL.equals(call.getString("channel")) || arguments == null) {
            return;
        }
        // The worker reads the same clock (System.currentTimeMillis in app code).
        long now = System.currentTimeMillis();
        for (Iterator<String> keys = arguments.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject relative = arguments.optJSONObject(key);
            if (relative != null && relative.has("hoursAgo")) {
                arguments.put(key, now - (long) (relative.getDouble("hoursAgo") * 3_600_000L));
            }
        }
    }

    @Override
    public void after(JSONObject file, MainActivity activity) throws Exception {
        if (!usesChannel(file)) {
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification posted = notifications.getNotification(7000);
        JSONObject line = new JSONObject().put("notification", 7000).put("posted", posted != null);
        if (posted != null) {
            line.put("channel", posted.getChannelId())
                    .put("title", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    .put("text", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)))
                    .put("opens", posted.contentIntent == null ? JSONObject.NULL
                            : shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        System.out.println(line);
        File state = new File(new File(context.getFilesDir(), "retention_notification"), "state.json");
        System.out.println(new JSONObject().put("retentionState", state.exists()
                ? new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8)) : JSONObject.NULL));
        for (WorkInfo check : WorkManager.getInstance(context).getWorkInfosByTag("obledex-retention-notification").get()) {
            if (check.getState() == WorkInfo.State.ENQUEUED) {
                long dueInMillis = check.getNextScheduleTimeMillis() - ShadowSystem.currentTimeMillis();
                System.out.println(new JSONObject().put("retentionCheck", "enqueued").put("dueInMinutes", dueInMillis / 60_000L));
            }
        }
    }

    private static boolean usesChannel(JSONObject file) throws Exception {
        for (int i = 0; i < file.getJSONArray("calls").length(); i++) {
            if (CHANNEL.equals(file.getJSONArray("calls").getJSONObject(i).getString("channel"))) {
                return true;
            }
        }
        return false;
    }
}
