/*
 * Schedules installation snapshot uploads and checks string arguments. enqueueUpload queues
 * InstallationSnapshotUploadWorker through WorkManager under a single unique retry name.
 * requireString pulls a trimmed, non-empty string out of an untyped map and throws otherwise.
 */
package app.healthconnect;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.obledex.app.InstallationSnapshotUploadWorker;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class SnapshotScheduler {
    public static final int NO_FLAGS = 0;
    /**
     * 900 seconds, the same 15 minutes that enqueueUpload uses as its starting backoff.
     */
    public static final long RETRY_DELAY_SECONDS = TimeUnit.MINUTES.toSeconds(15L);
    
    /**
     * Replaces the pending retry upload with one that runs after the given delay once a network is connected.
     */
    public static void enqueueUpload(@org.jetbrains.annotations.NotNull()
    android.content.Context context, long delaySeconds) {
        long currentTimeMillis = System.currentTimeMillis();
        long runAtMillis = TimeUnit.SECONDS.toMillis(delaySeconds) + currentTimeMillis;
        // The delay is measured again from a second clock read and floored at zero. For
        // delaySeconds 60 it comes to about 60000 ms, less the time between the two reads, and a
        // negative delaySeconds gives 0.
        long initialDelayMillis = Math.max(0L, runAtMillis - System.currentTimeMillis());
        Set triggers = CollectionsKt.toSet(new LinkedHashSet<>());
        // A connected network is the only requirement: the other flags are off and the trigger set
        // is empty.
        Constraints constraints = new Constraints(NetworkType.CONNECTED, false, false, false, false, -1L, -1L, triggers);
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(InstallationSnapshotUploadWorker.class);
        builder.setConstraints(constraints);
        builder.setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS);
        // Failed runs retry with exponential backoff that starts at 15 minutes.
        builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15L, TimeUnit.MINUTES);
        builder.addTag("obledex-installation-snapshot");
        builder.addTag("obledex-installation-snapshot-retry");
        OneTimeWorkRequest request = builder.build();
        // REPLACE under one unique name keeps at most one retry upload pending, so each call
        // cancels the previous request and takes its place.
        WorkManager.getInstance(context).enqueueUniqueWork("obledex-installation-snapshot-retry", ExistingWorkPolicy.REPLACE, request);
    }
    
    /**
     * Returns the trimmed string stored under the given name, or throws if it is missing or empty.
     */
    public static java.lang.String requireString(java.lang.String name, java.util.Map values) {
        Object value = values.get(name);
        // A value that is not a String, such as a number, counts as missing.
        String raw = value instanceof String ? (String) value : null;
        String trimmed = null;
        if (raw != null) {
            trimmed = StringsKt.trim(raw).toString();
        }
        // Example: "  abc " returns "abc", while "   " or an absent key throws "<name> is
        // required.".
        if (trimmed == null || trimmed.length() == 0) {
            throw new IllegalArgumentException(name.concat(" is required."));
        }
        return trimmed;
    }
}
