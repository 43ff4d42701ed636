/*
 * Stores snapshot-upload and retention-notification state as small JSON files under the app's
 * files directory, writing through AtomicFile so a reader gets either the old or the new content.
 * The outbox entry lives in installation_snapshot_upload/outbox.json, the last uploaded
 * fingerprint in last_success.json beside it, and the retention state in
 * retention_notification/state.json. Each of the three files has its own lock here. The parse and
 * toJson methods map the files' snake_case keys to the value classes. Saving retention state also
 * queues an immediate RetentionNotificationWorker check, and checked failures are rethrown
 * unchecked through sneakyThrow.
 */
package app.healthconnect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.util.AtomicFile;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.bridge.StreamUtils;

import com.obledex.app.RetentionNotificationWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;

public abstract class SnapshotStore {
    /**
     * Guards outbox.json. Java monitors are reentrant, so clearOutbox can call readOutbox while
     * already holding this lock.
     */
    public static final Object OUTBOX_LOCK = new Object();
    public static final Object SNAPSHOT_LOCK = new Object();
    /**
     * Guards last_success.json, which shares a directory with outbox.json but has a separate lock.
     */
    public static final Object LAST_SUCCESS_LOCK = new Object();
    /**
     * Guards retention_notification/state.json for reads, writes and deletes.
     */
    public static final Object RETENTION_LOCK = new Object();

    /**
     * Deletes the stored retention state, cancels its scheduled work and its notification.
     */
    public static void clearRetentionNotification(Context context) {
        synchronized (RETENTION_LOCK) {
            new File(new File(context.getFilesDir(), "retention_notification"), "state.json").delete();
        }
        // Both cancels run after the lock is released. Cancelling by this tag also removes the
        // check that updateRetentionState queues, since that work carries the same tag.
        WorkManager.getInstance(context).cancelAllWorkByTag("obledex-retention-notification");
        NotificationManagerCompat.from(context).cancel(RetentionNotificationWorker.NOTIFICATION_ID);
    }

    /**
     * Deletes the queued outbox entry if it still belongs to the given revision.
     */
    public static void clearOutbox(Context context, String revision) {
        synchronized (OUTBOX_LOCK) {
            InstallationSnapshotOutbox outbox = readOutbox(context);
            // An entry that another write has replaced with a different revision is kept. With no
            // stored entry, outbox is null and only a null revision matches.
            if (Objects.equals(outbox != null ? outbox.revision : null, revision)) {
                new File(new File(context.getFilesDir(), "installation_snapshot_upload"), "outbox.json").delete();
            }
        }
    }

    /**
     * Reads one entry from the object outboxToJson writes. The eight keys read with getString,
     * getInt or getLong are required and throw JSONException when absent; the rest are optional.
     */
    public static InstallationSnapshotOutbox parseOutbox(JSONObject object) throws IOException, NoSuchAlgorithmException, JSONException {
        String revision = object.getString("revision");
        String baseUrl = object.getString("base_url");
        String installationId = object.getString("installation_id");
        String platform = object.getString("platform");
        String payloadJson = object.getString("payload_json");
        int version = object.getInt("version");
        long runAtMillis = object.getLong("run_at_millis");
        String policyId = object.getString("policy_id");
        int lateJitterSeconds = object.optInt("late_jitter_seconds", 0);
        // optString gives an empty string for a missing key, and that or a whitespace-only value
        // counts as no fingerprint.
        String contentFingerprint = object.optString("content_fingerprint");
        if (StringsKt.isBlank(contentFingerprint)) {
            contentFingerprint = null;
        }
        if (contentFingerprint == null) {
            // Older entries carry no fingerprint; derive it from the payload's SHA-256.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(payloadJson.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte value : hash) {
                // %02x prints a byte's unsigned value as two lowercase hex digits, e.g. byte -1
                // prints ff, so the 32-byte digest becomes 64 characters.
                hex.append(String.format("%02x", value));
            }
            contentFingerprint = hex.toString();
        }
        // Read only when the key exists; a value there that is not numeric throws from getLong.
        Long cloudProjectNumber = object.has("cloud_project_number") ? Long.valueOf(object.getLong("cloud_project_number")) : null;
        String debugToken = object.optString("debug_token");
        // A blank or missing token becomes null, which matches outboxToJson leaving the key out
        // for null.
        String token = !StringsKt.isBlank(debugToken) ? debugToken : null;
        return new InstallationSnapshotOutbox(revision, baseUrl, installationId, platform, payloadJson, version,
                runAtMillis, policyId, lateJitterSeconds, contentFingerprint, cloudProjectNumber, token);
    }

    public static RetentionNotificationState parseRetentionState(JSONObject object) {
        boolean onboardingComplete = object.optBoolean("onboarding_complete", false);
        boolean suppressForHealthConnect = object.optBoolean("suppress_for_health_connect", false);
        long completedAt = object.optLong("onboarding_completed_at_millis");
        // optLong returns 0 for a missing key, so a missing, zero or negative time reads back as
        // null; e.g. 5000 stays 5000 and 0 becomes null.
        Long onboardingCompletedAtMillis = completedAt <= 0L ? null : Long.valueOf(completedAt);
        long latestLogAt = object.optLong("latest_meaningful_log_at_millis");
        Long latestMeaningfulLogAtMillis = latestLogAt > 0L ? Long.valueOf(latestLogAt) : null;
        long lastSentAt = object.optLong("last_sent_at_millis");
        Long lastSentAtMillis = lastSentAt > 0L ? Long.valueOf(lastSentAt) : null;
        boolean firstNoLogReminderSent = object.optBoolean("first_no_log_reminder_sent", false);
        return new RetentionNotificationState(onboardingComplete, suppressForHealthConnect, onboardingCompletedAtMillis,
                latestMeaningfulLogAtMillis, lastSentAtMillis, firstNoLogReminderSent);
    }

    /**
     * Returns null when outbox.json does not exist. A malformed file or a missing required key
     * surfaces as the JSONException from parseOutbox, rethrown unchecked.
     */
    public static InstallationSnapshotOutbox readOutbox(Context context) {
        try {
            InstallationSnapshotOutbox outbox;
            synchronized (OUTBOX_LOCK) {
                File file = new File(new File(context.getFilesDir(), "installation_snapshot_upload"), "outbox.json");
                if (!file.exists()) {
                    outbox = null;
                } else {
                    // Reading through AtomicFile matches the atomic writes made by writeOutbox.
                    byte[] bytes = new AtomicFile(file).readFully();
                    String json = new String(bytes, StandardCharsets.UTF_8);
                    outbox = parseOutbox(new JSONObject(json));
                }
            }
            return outbox;
        } catch (Throwable e) {
            // sneakyThrow lets IOException, JSONException or NoSuchAlgorithmException escape
            // without a throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Works like readOutbox: returns null when state.json is absent and rethrows parse and I/O
     * errors unchecked.
     */
    public static RetentionNotificationState readRetentionState(Context context) {
        try {
            RetentionNotificationState state;
            synchronized (RETENTION_LOCK) {
                File file = new File(new File(context.getFilesDir(), "retention_notification"), "state.json");
                if (!file.exists()) {
                    state = null;
                } else {
                    byte[] bytes = new AtomicFile(file).readFully();
                    String json = new String(bytes, StandardCharsets.UTF_8);
                    state = parseRetentionState(new JSONObject(json));
                }
            }
            return state;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Stores the retention state from the given values and replaces the pending retention check.
     * The last-sent time is kept only while the latest meaningful log time is unchanged.
     */
    public static void updateRetentionState(Context context, Map map) {
        // The stored state supplies the last-sent time and the reminder flag, which the map does
        // not carry.
        RetentionNotificationState current = readRetentionState(context);
        Object latestValue = map.get("latestMeaningfulLogAtMillis");
        Number latestNumber = latestValue instanceof Number ? (Number) latestValue : null;
        // Any Number is accepted and narrowed with longValue, so an Integer or a Double from the
        // caller's map works; a missing or non-numeric value gives null.
        Long latestMeaningfulLogAtMillis = latestNumber != null ? Long.valueOf(latestNumber.longValue()) : null;
        Object onboardingValue = map.get("onboardingComplete");
        Boolean onboardingComplete = onboardingValue instanceof Boolean ? (Boolean) onboardingValue : null;
        Object suppressValue = map.get("suppressForHealthConnect");
        Boolean suppressForHealthConnect = suppressValue instanceof Boolean ? (Boolean) suppressValue : null;
        Object completedValue = map.get("onboardingCompletedAtMillis");
        Number completedNumber = completedValue instanceof Number ? (Number) completedValue : null;
        // Flags that are absent or not Booleans are stored as false. firstNoLogReminderSent comes
        // from the stored state, or false when none exists. The last-sent expression reads as
        // (times equal && current != null) ? lastSent : null: stored log time 5000 and new 5000
        // keep lastSentAtMillis, a new time of 6000 clears it, and with no stored state it is
        // null.
        writeRetentionState(context,
                new RetentionNotificationState(
                        onboardingComplete != null ? onboardingComplete.booleanValue() : false,
                        suppressForHealthConnect != null ? suppressForHealthConnect.booleanValue() : false,
                        completedNumber != null ? Long.valueOf(completedNumber.longValue()) : null,
                        latestMeaningfulLogAtMillis,
                        Objects.equals(current != null ? current.latestMeaningfulLogAtMillis : null, latestMeaningfulLogAtMillis)
                                && current != null ? current.lastSentAtMillis : null,
                        current != null ? current.firstNoLogReminderSent : false));
        // The check runs with no delay, and REPLACE under the unique name leaves only the newest
        // check queued.
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(RetentionNotificationWorker.class);
        builder.setInitialDelay(0L, TimeUnit.MILLISECONDS);
        builder.addTag("obledex-retention-notification");
        OneTimeWorkRequest request = builder.build();
        WorkManager.getInstance(context).enqueueUniqueWork("obledex-retention-notification-check", ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Writes the snake_case keys that parseOutbox reads. The fingerprint is always written, so a
     * reread never has to recompute the hash, while the two nullable fields are left out when
     * null.
     */
    public static JSONObject outboxToJson(InstallationSnapshotOutbox outbox) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("revision", outbox.revision);
        object.put("base_url", outbox.baseUrl);
        object.put("installation_id", outbox.installationId);
        object.put("platform", outbox.platform);
        object.put("payload_json", outbox.payloadJson);
        object.put("version", outbox.version);
        object.put("run_at_millis", outbox.runAtMillis);
        object.put("policy_id", outbox.policyId);
        object.put("late_jitter_seconds", outbox.lateJitterSeconds);
        object.put("content_fingerprint", outbox.contentFingerprint);
        Number cloudProjectNumber = outbox.cloudProjectNumber;
        if (cloudProjectNumber != null) {
            object.put("cloud_project_number", cloudProjectNumber.longValue());
        }
        String debugToken = outbox.debugToken;
        if (debugToken != null) {
            object.put("debug_token", debugToken);
        }
        return object;
    }

    /**
     * Null times are left out instead of written, and parseRetentionState reads a missing time
     * back as null.
     */
    public static JSONObject retentionStateToJson(RetentionNotificationState state) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("onboarding_complete", state.onboardingComplete);
        object.put("suppress_for_health_connect", state.suppressForHealthConnect);
        Number completedAt = state.onboardingCompletedAtMillis;
        if (completedAt != null) {
            object.put("onboarding_completed_at_millis", completedAt.longValue());
        }
        Number latestLogAt = state.latestMeaningfulLogAtMillis;
        if (latestLogAt != null) {
            object.put("latest_meaningful_log_at_millis", latestLogAt.longValue());
        }
        Number lastSentAt = state.lastSentAtMillis;
        if (lastSentAt != null) {
            object.put("last_sent_at_millis", lastSentAt.longValue());
        }
        object.put("first_no_log_reminder_sent", state.firstNoLogReminderSent);
        return object;
    }

    /**
     * The entry is serialized before the AtomicFile write starts, so a JSON failure throws before
     * anything is written. An I/O failure calls failWrite, which drops the partial new file and
     * leaves the previous outbox.json in place.
     */
    public static void writeOutbox(Context context, InstallationSnapshotOutbox outbox) throws IOException, JSONException {
        synchronized (OUTBOX_LOCK) {
            File dir = new File(context.getFilesDir(), "installation_snapshot_upload");
            // A directory that already exists skips mkdirs. If mkdirs returns false, the method
            // throws.
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("Could not create installation snapshot outbox directory.");
            }
            AtomicFile atomicFile = new AtomicFile(new File(dir, "outbox.json"));
            String json = outboxToJson(outbox).toString();
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            FileOutputStream stream = atomicFile.startWrite();
            try {
                stream.write(bytes);
                stream.flush();
                // finishWrite commits the new content in one step, and only after the bytes are
                // flushed.
                atomicFile.finishWrite(stream);
            } catch (Throwable e) {
                atomicFile.failWrite(stream);
                throw e;
            }
        }
    }

    /**
     * Unlike writeOutbox, the JSON is built inside the try, so a serialization error also reaches
     * failWrite. Every failure leaves through sneakyThrow as an unchecked throw.
     */
    public static void writeRetentionState(Context context, RetentionNotificationState state) {
        try {
            synchronized (RETENTION_LOCK) {
                File dir = new File(context.getFilesDir(), "retention_notification");
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IllegalStateException("Could not create retention state directory.");
                }
                AtomicFile atomicFile = new AtomicFile(new File(dir, "state.json"));
                FileOutputStream stream = atomicFile.startWrite();
                try {
                    String json = retentionStateToJson(state).toString();
                    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                    stream.write(bytes);
                    stream.flush();
                    atomicFile.finishWrite(stream);
                } catch (Throwable e) {
                    atomicFile.failWrite(stream);
                    throw e;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Overwrites last_success.json with a one-key object such as {"content_fingerprint":"ab12"},
     * using the same atomic pattern as writeOutbox.
     */
    public static void writeLastSuccess(Context context, String fingerprint) throws IOException, JSONException {
        synchronized (LAST_SUCCESS_LOCK) {
            File dir = new File(context.getFilesDir(), "installation_snapshot_upload");
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("Could not create installation snapshot success directory.");
            }
            AtomicFile atomicFile = new AtomicFile(new File(dir, "last_success.json"));
            String json = new JSONObject().put("content_fingerprint", fingerprint).toString();
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            FileOutputStream stream = atomicFile.startWrite();
            try {
                stream.write(bytes);
                stream.flush();
                atomicFile.finishWrite(stream);
            } catch (Throwable e) {
                atomicFile.failWrite(stream);
                throw e;
            }
        }
    }

    /**
     * Decodes the source image and writes it to the target as a synced PNG.
     */
    public static final void writeThumbnail(File source, File target) throws IOException {
        try {
            // BitmapDownscaleListener is passed to the decoder as its header listener.
            Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(source), new BitmapDownscaleListener());
            try {
                FileOutputStream stream = new FileOutputStream(target);
                try {
                    // compress reports an encoding failure by returning false instead of throwing,
                    // so that case is turned into an IOException.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        throw new IOException("Could not write progress-photo thumbnail");
                    }
                    // Syncing the file descriptor forces the PNG bytes to storage before the
                    // stream is closed.
                    stream.getFD().sync();
                } catch (Throwable e) {
                    // The stream is closed without letting a close error replace the original
                    // exception, which is then rethrown.
                    StreamUtils.closeQuietly(stream);
                    throw e;
                }
                stream.close();
            } finally {
                // The bitmap is recycled on every path, whether the write succeeds or fails.
                bitmap.recycle();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call and the cast is erased, so the original
        // throwable passes through unchanged. The RuntimeException return type lets callers write
        // throw sneakyThrow(e), so the compiler sees that path end.
        throw (T) thrown;
    }
}
