package app.healthconnect;

import java.util.Objects;

/**
 * Immutable value of the retention-notification inputs. equals, hashCode and toString cover all
 * six fields, so a new field must be added to all three.
 */
public final class RetentionNotificationState {
    public final boolean onboardingComplete;
    public final boolean suppressForHealthConnect;
    /**
     * The three timestamps are nullable epoch milliseconds. Nulls compare equal only to null and
     * hash as 0.
     */
    public final Long onboardingCompletedAtMillis;
    public final Long latestMeaningfulLogAtMillis;
    public final Long lastSentAtMillis;
    public final boolean firstNoLogReminderSent;

    public RetentionNotificationState(boolean onboardingComplete, boolean suppressForHealthConnect, Long onboardingCompletedAtMillis, Long latestMeaningfulLogAtMillis, Long lastSentAtMillis, boolean firstNoLogReminderSent) {
        this.onboardingComplete = onboardingComplete;
        this.suppressForHealthConnect = suppressForHealthConnect;
        this.onboardingCompletedAtMillis = onboardingCompletedAtMillis;
        this.latestMeaningfulLogAtMillis = latestMeaningfulLogAtMillis;
        this.lastSentAtMillis = lastSentAtMillis;
        this.firstNoLogReminderSent = firstNoLogReminderSent;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RetentionNotificationState)) {
            return false;
        }
        RetentionNotificationState retentionNotificationState = (RetentionNotificationState) other;
        if (this.onboardingComplete != retentionNotificationState.onboardingComplete || this.suppressForHealthConnect != retentionNotificationState.suppressForHealthConnect || !Objects.equals(this.onboardingCompletedAtMillis, retentionNotificationState.onboardingCompletedAtMillis) || !Objects.equals(this.latestMeaningfulLogAtMillis, retentionNotificationState.latestMeaningfulLogAtMillis) || !Objects.equals(this.lastSentAtMillis, retentionNotificationState.lastSentAtMillis)) {
            return false;
        }
        return this.firstNoLogReminderSent == retentionNotificationState.firstNoLogReminderSent;
    }

    /**
     * Fields are folded in declaration order with multiplier 31, matching the fields equals
     * compares, so equal states hash equally.
     */
    @Override
    public final int hashCode() {
        int hash = (Boolean.hashCode(this.suppressForHealthConnect) + (Boolean.hashCode(this.onboardingComplete) * 31)) * 31;
        Long completedAt = this.onboardingCompletedAtMillis;
        int hash2 = (hash + (completedAt == null ? 0 : completedAt.hashCode())) * 31;
        Long latestLogAt = this.latestMeaningfulLogAtMillis;
        int hash3 = (hash2 + (latestLogAt == null ? 0 : latestLogAt.hashCode())) * 31;
        Long lastSentAt = this.lastSentAtMillis;
        return Boolean.hashCode(this.firstNoLogReminderSent) + ((hash3 + (lastSentAt != null ? lastSentAt.hashCode() : 0)) * 31);
    }

    @Override
    public final String toString() {
        Long completedAt = this.onboardingCompletedAtMillis;
        Long latestLogAt = this.latestMeaningfulLogAtMillis;
        Long lastSentAt = this.lastSentAtMillis;
        boolean reminderSent = this.firstNoLogReminderSent;
        StringBuilder sb = new StringBuilder("RetentionNotificationState(onboardingComplete=");
        sb.append(this.onboardingComplete);
        sb.append(", suppressForHealthConnect=");
        sb.append(this.suppressForHealthConnect);
        sb.append(", onboardingCompletedAtMillis=");
        sb.append(completedAt);
        sb.append(", latestMeaningfulLogAtMillis=");
        sb.append(latestLogAt);
        sb.append(", lastSentAtMillis=");
        sb.append(lastSentAt);
        sb.append(", firstNoLogReminderSent=");
        sb.append(reminderSent);
        sb.append(")");
        return sb.toString();
    }
}
