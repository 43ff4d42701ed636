package app.healthconnect;

import android.content.Context;

import collections.CollectionsList;

import com.obledex.app.InstallationSnapshotUploadWorker;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import network.NetworkRequestSpec;

import text.StringUtils;

import work.BackoffMode;
import work.Mass;
import work.NetworkRequirement;
import work.OneTimeWorkBuilder;
import work.UniqueWorkPolicy;
import work.WorkBuilder;
import work.WorkConstraints;

import workruntime.WorkRuntime;

import workspec.WorkSpecRecord;

public abstract class SnapshotScheduler {
    public static final int NO_FLAGS = 0;
    /**
     * Fifteen minutes, that is 900 seconds.
     */
    public static final long RETRY_DELAY_SECONDS = TimeUnit.MINUTES.toSeconds(15L);
    
    /**
     * Replaces the pending retry upload with one that runs after the given delay once a network is connected.
     */
    public static void enqueueUpload(@org.jetbrains.annotations.NotNull()
    android.content.Context context, long delaySeconds) {
        long currentTimeMillis = System.currentTimeMillis();
        // The target time and the delay come from two clock reads, so the delay is delaySeconds in
        // millis minus the time elapsed between them. For example, 900 seconds gives about 900000
        // ms. A negative delaySeconds clamps to 0.
        long runAtMillis = TimeUnit.SECONDS.toMillis(delaySeconds) + currentTimeMillis;
        UniqueWorkPolicy policy = UniqueWorkPolicy.REPLACE;
        long max = Math.max(0L, runAtMillis - System.currentTimeMillis());
        Object marker = NetworkRequestSpec.marker;
        NetworkRequirement notRequired = NetworkRequirement.NOT_REQUIRED;
        LinkedHashSet set = new LinkedHashSet<>();
        NetworkRequirement connected = NetworkRequirement.CONNECTED;
        NetworkRequestSpec networkRequest = new NetworkRequestSpec(null);
        Set triggers = CollectionsList.toSet(set);
        // The only constraint is a connected network. All other flags are off and the trigger set
        // is empty.
        WorkConstraints constraints = new WorkConstraints(networkRequest, connected, false, false, false, false, -1L, -1L, triggers);
        WorkBuilder builder = new OneTimeWorkBuilder(InstallationSnapshotUploadWorker.class);
        ((WorkSpecRecord) builder.spec).constraints = constraints;
        TimeUnit unit = TimeUnit.MILLISECONDS;
        WorkBuilder delayed = (OneTimeWorkBuilder) builder.setInitialDelayMillis(max);
        BackoffMode backoff = BackoffMode.EXPONENTIAL;
        TimeUnit backoffUnit = TimeUnit.MINUTES;
        WorkBuilder withBackoff = (OneTimeWorkBuilder) delayed.setExponentialBackoff();
        Set tags = (LinkedHashSet) withBackoff.tags;
        tags.add("obledex-installation-snapshot");
        tags.add("obledex-installation-snapshot-retry");
        Mass request = (Mass) withBackoff.build();
        // Enqueued under a fixed unique name and tagged for both the snapshot group and retries.
        WorkRuntime.getInstance(context).enqueueUnique("obledex-installation-snapshot-retry", request);
    }
    
    /**
     * Returns the trimmed string stored under the given name, or throws if it is missing or empty.
     */
    public static java.lang.String requireString(java.lang.String name, java.util.Map values) {
        Object value = values.get(name);
        String raw = value instanceof String ? (String) value : null;
        String trimmed = null;
        if (raw != null) {
            trimmed = StringUtils.trim(raw).toString();
        }
        if (trimmed == null || trimmed.length() == 0) {
            throw new IllegalArgumentException(name.concat(" is required."));
        }
        return trimmed;
    }
}
