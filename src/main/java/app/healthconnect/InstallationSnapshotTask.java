/*
 * Handles a Flutter method call for installation snapshot uploads when invoked as a Kotlin
 * Function0. Operation 0 validates and normalizes the call's argument map, then writes a new
 * pending outbox or deletes the pending one, depending on whether its content fingerprint matches
 * the last recorded success. It then enqueues a unique periodic WorkManager job running
 * InstallationSnapshotUploadWorker and saves the policy id and interval to schedule.json, so a
 * later identical call keeps the running job. Any other operation records an uploaded fingerprint
 * and clears the outbox when it holds that same content. Files read, deleted or written directly
 * here are guarded by SnapshotStore locks.
 */
package app.healthconnect;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.obledex.app.InstallationSnapshotUploadWorker;
import com.obledex.app.MainActivity;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Bundles a method call with the activity whose application context it needs; nothing happens
 * until invoke runs, and each invoke performs the whole operation again.
 */
public final class InstallationSnapshotTask implements Function0 {
    // 0 schedules the snapshot upload; any other value records a successful upload.
    public final int operation;
    public final MainActivity activity;
    public final MethodCall call;

    public InstallationSnapshotTask(MainActivity activity, MethodCall call, int operation) {
        this.operation = operation;
        this.activity = activity;
        this.call = call;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.operation) {
                case 0: {
                    Context appContext = this.activity.getApplicationContext();
                    Object arguments = this.call.arguments;
                    // A null or non-map argument payload is rejected before any file or
                    // WorkManager state is touched.
                    Map map = arguments instanceof Map ? (Map) arguments : null;
                    if (map == null) {
                        throw new IllegalArgumentException("arguments are required.");
                    }
                    String baseUrl = SnapshotScheduler.requireString("baseUrl", map);
                    char[] chars = {'/'};
                    // Drop trailing '/' characters from the base URL.
                    CharSequence trimmedBaseUrl = "";
                    // Scans from the end for the first non-slash character and keeps everything up
                    // to it; for "api/v1//" it stops at index 5 and keeps "api/v1".
                    for (int index = baseUrl.length() - 1; index >= 0; index--) {
                        char current = baseUrl.charAt(index);
                        boolean trimmable = false;
                        for (char trimChar : chars) {
                            if (current == trimChar) {
                                trimmable = true;
                                break;
                            }
                        }
                        if (!trimmable) {
                            trimmedBaseUrl = baseUrl.subSequence(0, index + 1);
                            break;
                        }
                    }
                    String normalizedBaseUrl = trimmedBaseUrl.toString();
                    String installationId = SnapshotScheduler.requireString("installationId", map);
                    String platform = SnapshotScheduler.requireString("platform", map);
                    String payloadJson = SnapshotScheduler.requireString("payloadJson", map);
                    // Fails early if the payload is not valid JSON.
                    new JSONObject(payloadJson);
                    Object versionValue = map.get("version");
                    Number versionNumber = versionValue instanceof Number ? (Number) versionValue : null;
                    // A missing or non-numeric version defaults to 1, and values below 1 are
                    // raised to 1 when the outbox is built.
                    int version = versionNumber != null ? versionNumber.intValue() : 1;
                    Object runAtValue = map.get("runAtMillis");
                    Number runAtNumber = runAtValue instanceof Number ? (Number) runAtValue : null;
                    // Without runAtMillis the first run is due now, so the initial delay computed
                    // below clamps to 0.
                    long runAtMillis = runAtNumber != null ? runAtNumber.longValue() : System.currentTimeMillis();
                    String policyId = SnapshotScheduler.requireString("policyId", map);
                    Object repeatValue = map.get("repeatIntervalSeconds");
                    Number repeatNumber = repeatValue instanceof Number ? (Number) repeatValue : null;
                    // The repeat interval defaults to one day (86400 s) and is floored at
                    // SnapshotScheduler.RETRY_DELAY_SECONDS; WorkManager's own 15-minute minimum
                    // is applied separately further down.
                    long repeatIntervalSeconds = repeatNumber != null ? repeatNumber.longValue() : TimeUnit.DAYS.toSeconds(1L);
                    long minimumIntervalSeconds = SnapshotScheduler.RETRY_DELAY_SECONDS;
                    if (repeatIntervalSeconds < minimumIntervalSeconds) {
                        repeatIntervalSeconds = minimumIntervalSeconds;
                    }
                    Object jitterValue = map.get("lateJitterSeconds");
                    Number jitterNumber = jitterValue instanceof Number ? (Number) jitterValue : null;
                    // Jitter is clamped to 0..86400 seconds, so -5 becomes 0 and 100000 becomes
                    // 86400.
                    int lateJitterSeconds = RangesKt.coerceIn(jitterNumber != null ? jitterNumber.intValue() : 0, 0, 86400);
                    Object projectValue = map.get("cloudProjectNumber");
                    Number projectNumber = projectValue instanceof Number ? (Number) projectValue : null;
                    Long cloudProjectNumber = projectNumber != null ? Long.valueOf(projectNumber.longValue()) : null;
                    // Zero or negative project numbers are treated as absent.
                    if (cloudProjectNumber != null && cloudProjectNumber.longValue() <= 0) {
                        cloudProjectNumber = null;
                    }
                    Object tokenValue = map.get("debugToken");
                    String debugToken = tokenValue instanceof String ? (String) tokenValue : null;
                    // A token that is empty after trimming is stored as null, so an empty token
                    // and no token look the same.
                    if (debugToken != null) {
                        String trimmedToken = StringsKt.trim(debugToken).toString();
                        if (trimmedToken == null || trimmedToken.length() <= 0) {
                            trimmedToken = null;
                        }
                        debugToken = trimmedToken;
                    }
                    String contentFingerprint = SnapshotScheduler.requireString("contentFingerprint", map);
                    // The existing outbox is read only to decide whether there is one to delete
                    // when the content was already uploaded.
                    InstallationSnapshotOutbox existingOutbox = SnapshotStore.readOutbox(appContext);
                    // A fresh random revision goes into every outbox built here, so two schedule
                    // calls with the same content still produce distinguishable outboxes.
                    String revision = UUID.randomUUID().toString();
                    InstallationSnapshotOutbox outbox = new InstallationSnapshotOutbox(revision, normalizedBaseUrl, installationId, platform, payloadJson, Math.max(1, version), runAtMillis, policyId, lateJitterSeconds, contentFingerprint, cloudProjectNumber, debugToken);
                    String lastFingerprint = null;
                    // The last successful fingerprint is read under LAST_SUCCESS_LOCK. A missing file
                    // leaves it null.
                    synchronized (SnapshotStore.LAST_SUCCESS_LOCK) {
                        File directory = new File(appContext.getFilesDir(), "installation_snapshot_upload");
                        File successFile = new File(directory, "last_success.json");
                        if (successFile.exists()) {
                            byte[] bytes = new AtomicFile(successFile).readFully();
                            // A missing or blank content_fingerprint is treated the same as having
                            // no recorded success.
                            String fingerprint = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).optString("content_fingerprint");
                            if (!StringsKt.isBlank(fingerprint)) {
                                lastFingerprint = fingerprint;
                            }
                        }
                    }
                    // Content that already uploaded successfully needs no outbox, so any pending
                    // one is deleted rather than replaced; otherwise the new outbox overwrites
                    // whatever was pending.
                    if (Objects.equals(lastFingerprint, contentFingerprint)) {
                        if (existingOutbox != null) {
                            synchronized (SnapshotStore.OUTBOX_LOCK) {
                                new File(new File(appContext.getFilesDir(), "installation_snapshot_upload"), "outbox.json").delete();
                            }
                        }
                    } else {
                        SnapshotStore.writeOutbox(appContext, outbox);
                    }
                    InstallationSnapshotScheduleState scheduleState;
                    synchronized (SnapshotStore.SNAPSHOT_LOCK) {
                        File directory = new File(appContext.getFilesDir(), "installation_snapshot_upload");
                        File scheduleFile = new File(directory, "schedule.json");
                        if (!scheduleFile.exists()) {
                            scheduleState = null;
                        } else {
                            byte[] bytes = new AtomicFile(scheduleFile).readFully();
                            JSONObject object = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                            // getString and getLong throw on a schedule.json lacking either key;
                            // the error leaves invoke and nothing is enqueued.
                            String storedPolicyId = object.getString("policy_id");
                            long storedIntervalSeconds = object.getLong("repeat_interval_seconds");
                            scheduleState = new InstallationSnapshotScheduleState(storedPolicyId, storedIntervalSeconds);
                        }
                    }
                    // KEEP is chosen only when a schedule was recorded with the same policy id and
                    // repeat interval; for example, a stored 3600 s with 7200 s requested gives
                    // CANCEL_AND_REENQUEUE, restarting the job with the new period and initial
                    // delay.
                    ExistingPeriodicWorkPolicy scheduleAction = scheduleState != null && scheduleState.policyId.equals(policyId) && scheduleState.repeatIntervalSeconds == repeatIntervalSeconds ? ExistingPeriodicWorkPolicy.KEEP : ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE;
                    WorkManager workManager = WorkManager.getInstance(appContext);
                    // With no recorded schedule, any work still queued under the unique name
                    // obledex-installation-snapshot-upload is cancelled before the periodic
                    // request is built.
                    if (scheduleState == null) {
                        workManager.cancelUniqueWork("obledex-installation-snapshot-upload");
                    }
                    // A runAtMillis 90000 ms ahead of now gives a 90 s delay, and a time in the
                    // past gives 0; under KEEP the existing job stays and this new request, delay
                    // included, is not used.
                    long initialDelayMillis = Math.max(0L, runAtMillis - System.currentTimeMillis());
                    Set triggerSet = CollectionsKt.toSet(new LinkedHashSet<>());
                    // Only a connected network is required; the four boolean requirements are off,
                    // the -1 values leave the content-trigger delays unset, and the trigger set is
                    // empty.
                    Constraints constraints = new Constraints(NetworkType.CONNECTED, false, false, false, false, -1L, -1L, triggerSet);
                    long intervalMillis = TimeUnit.SECONDS.toMillis(repeatIntervalSeconds);
                    String workSpecTag = "WM-WorkSpec";
                    // Periodic work runs at least every 15 minutes with a flex of at least 5 minutes.
                    if (intervalMillis < PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS) {
                        Log.w(workSpecTag, "Interval duration lesser than minimum allowed value; Changed to 900000");
                    }
                    // Flex starts equal to the interval, letting a run fall anywhere in its
                    // period; a 3600 s interval gives 3600000 ms for both, which the clamp below
                    // leaves unchanged.
                    long flexMillis = intervalMillis;
                    // An interval under 900000 ms is raised to 900000, and flex is raised with it.
                    if (intervalMillis < PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS) {
                        intervalMillis = PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS;
                        flexMillis = PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS;
                    }
                    if (intervalMillis < PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS) {
                        Log.w(workSpecTag, "Interval duration lesser than minimum allowed value; Changed to 900000");
                    }
                    long periodicIntervalMillis = intervalMillis < PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS ? PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS : intervalMillis;
                    if (flexMillis < PeriodicWorkRequest.MIN_PERIODIC_FLEX_MILLIS) {
                        Log.w(workSpecTag, "Flex duration lesser than minimum allowed value; Changed to 300000");
                    }
                    if (flexMillis > periodicIntervalMillis) {
                        Log.w(workSpecTag, "Flex duration greater than interval duration; Changed to " + intervalMillis);
                    }
                    // Flex is kept between 300000 ms and the final interval.
                    long periodicFlexMillis = RangesKt.coerceIn(flexMillis, PeriodicWorkRequest.MIN_PERIODIC_FLEX_MILLIS, periodicIntervalMillis);
                    PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(InstallationSnapshotUploadWorker.class, periodicIntervalMillis, TimeUnit.MILLISECONDS, periodicFlexMillis, TimeUnit.MILLISECONDS);
                    builder.setConstraints(constraints);
                    builder.setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS);
                    // Failed runs are retried with exponential backoff starting at 15 minutes.
                    builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15L, TimeUnit.MINUTES);
                    builder.addTag("obledex-installation-snapshot");
                    PeriodicWorkRequest request = builder.build();
                    ExistingPeriodicWorkPolicy periodicPolicy;
                    if (scheduleAction == ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE) {
                        periodicPolicy = ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE;
                    } else {
                        periodicPolicy = ExistingPeriodicWorkPolicy.KEEP;
                    }
                    // The periodic job uses a unique name distinct from the one cancelled above,
                    // so that cancel never touches this job.
                    workManager.enqueueUniquePeriodicWork("obledex-installation-snapshot-periodic", periodicPolicy, request);
                    // schedule.json is written only after enqueueing succeeds; if enqueueing or
                    // this write throws, the next call still compares against the old record and
                    // re-enqueues.
                    synchronized (SnapshotStore.SNAPSHOT_LOCK) {
                        File directory = new File(appContext.getFilesDir(), "installation_snapshot_upload");
                        if (!directory.exists() && !directory.mkdirs()) {
                            throw new IllegalStateException("Could not create installation snapshot schedule directory.");
                        }
                        AtomicFile scheduleFile = new AtomicFile(new File(directory, "schedule.json"));
                        String json = new JSONObject().put("policy_id", policyId).put("repeat_interval_seconds", repeatIntervalSeconds).toString();
                        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                        // AtomicFile writes to a side file that finishWrite swaps in and failWrite
                        // discards, so a failed write leaves the previous schedule.json intact
                        // before the error is rethrown.
                        FileOutputStream stream = scheduleFile.startWrite();
                        try {
                            stream.write(bytes);
                            stream.flush();
                            scheduleFile.finishWrite(stream);
                        } catch (Throwable writeError) {
                            scheduleFile.failWrite(stream);
                            throw writeError;
                        }
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    // Records the uploaded fingerprint before touching the outbox, so a later
                    // schedule call with that same content deletes the outbox instead of rewriting
                    // it.
                    Context appContext = this.activity.getApplicationContext();
                    Object arguments = this.call.arguments;
                    Map map = arguments instanceof Map ? (Map) arguments : null;
                    if (map == null) {
                        throw new IllegalArgumentException("arguments are required.");
                    }
                    String contentFingerprint = SnapshotScheduler.requireString("contentFingerprint", map);
                    SnapshotStore.writeLastSuccess(appContext, contentFingerprint);
                    InstallationSnapshotOutbox outbox = SnapshotStore.readOutbox(appContext);
                    // The outbox is cleared only when it holds the content just confirmed; an
                    // outbox written since with a different fingerprint stays pending for the
                    // worker.
                    if (Objects.equals(outbox != null ? outbox.contentFingerprint : null, contentFingerprint)) {
                        SnapshotStore.clearOutbox(appContext, outbox.revision);
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable error) {
            // Every throwable, checked ones included, leaves invoke unchanged rather than wrapped.
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is and the
        // method never actually returns.
        throw (T) thrown;
    }
}
