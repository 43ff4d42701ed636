/*
 * Immutable pair of a policy id and a repeat interval in seconds, with value equality over both
 * fields.
 */
package app.healthconnect;

import java.util.Objects;

public final class InstallationSnapshotScheduleState {
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String policyId;
    public final long repeatIntervalSeconds;
    
    public InstallationSnapshotScheduleState(@org.jetbrains.annotations.NotNull()
    java.lang.String policyId, long repeatIntervalSeconds) {
        super();
        this.policyId = policyId;
        this.repeatIntervalSeconds = repeatIntervalSeconds;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InstallationSnapshotScheduleState)) {
            return false;
        }
        InstallationSnapshotScheduleState state = (InstallationSnapshotScheduleState) other;
        if (!Objects.equals(policyId, state.policyId)) {
            return false;
        }
        return repeatIntervalSeconds == state.repeatIntervalSeconds;
    }

    @Override
    public final int hashCode() {
        // Example: a policyId hash of 5 and an interval of 60 give 5 * 31 + 60 = 215, which
        // Long.hashCode(60) leaves unchanged.
        int result = policyId.hashCode() * 31;
        return Long.hashCode(repeatIntervalSeconds) + result;
    }

    @Override
    public final String toString() {
        return "InstallationSnapshotScheduleState(policyId=" + policyId + ", repeatIntervalSeconds="
                + repeatIntervalSeconds + ")";
    }
}
