/*
 * Immutable value holding the inputs for retention notifications: the onboarding and suppression
 * flags, three nullable Long timestamps, and the first-reminder flag. It has value equality over
 * all six fields, a hash code consistent with that equality, and a readable string form.
 */
package app.healthconnect;

import java.util.Objects;

public final class RetentionNotificationState {
    public final boolean onboardingComplete;
    public final boolean suppressForHealthConnect;
    /**
     * A null here and in the other two Long fields means no value is recorded, and two nulls
     * compare as equal.
     */
    public final Long onboardingCompletedAtMillis;
    public final Long latestMeaningfulLogAtMillis;
    public final Long lastSentAtMillis;
    public final boolean firstNoLogReminderSent;

    /**
     * Stores values as given, with no checks, so any combination of flags and nulls is accepted.
     */
    public RetentionNotificationState(boolean onboardingComplete, boolean suppressForHealthConnect, Long onboardingCompletedAtMillis, Long latestMeaningfulLogAtMillis, Long lastSentAtMillis, boolean firstNoLogReminderSent) {
        this.onboardingComplete = onboardingComplete;
        this.suppressForHealthConnect = suppressForHealthConnect;
        this.onboardingCompletedAtMillis = onboardingCompletedAtMillis;
        this.latestMeaningfulLogAtMillis = latestMeaningfulLogAtMillis;
        this.lastSentAtMillis = lastSentAtMillis;
        this.firstNoLogReminderSent = firstNoLogReminderSent;
    }

    /**
     * Two states are equal only when all six fields match. The Long fields use Objects.equals, so
     * they are compared by value rather than by identity, and null matches only null.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RetentionNotificationState)) {
            return false;
        }
        RetentionNotificationState state = (RetentionNotificationState) other;
        if (this.onboardingComplete != state.onboardingComplete || this.suppressForHealthConnect != state.suppressForHealthConnect || !Objects.equals(this.onboardingCompletedAtMillis, state.onboardingCompletedAtMillis) || !Objects.equals(this.latestMeaningfulLogAtMillis, state.latestMeaningfulLogAtMillis) || !Objects.equals(this.lastSentAtMillis, state.lastSentAtMillis)) {
            return false;
        }
        return this.firstNoLogReminderSent == state.firstNoLogReminderSent;
    }

    /**
     * Folds the six fields in declaration order with multiplier 31, counting a null timestamp as 0
     * and using Boolean.hashCode for the flags (1231 for true, 1237 for false). Equal states
     * therefore always hash alike.
     */
    @Override
    public final int hashCode() {
        int flagsHash = (Boolean.hashCode(this.suppressForHealthConnect) + (Boolean.hashCode(this.onboardingComplete) * 31)) * 31;
        Long completedAt = this.onboardingCompletedAtMillis;
        int completedHash = (flagsHash + (completedAt == null ? 0 : completedAt.hashCode())) * 31;
        Long latestLogAt = this.latestMeaningfulLogAtMillis;
        int latestLogHash = (completedHash + (latestLogAt == null ? 0 : latestLogAt.hashCode())) * 31;
        Long lastSentAt = this.lastSentAtMillis;
        return Boolean.hashCode(this.firstNoLogReminderSent) + ((latestLogHash + (lastSentAt != null ? lastSentAt.hashCode() : 0)) * 31);
    }

    /**
     * Lists every field by name in declaration order, and null timestamps print as null.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("RetentionNotificationState(onboardingComplete=");
        sb.append(this.onboardingComplete);
        sb.append(", suppressForHealthConnect=");
        sb.append(this.suppressForHealthConnect);
        sb.append(", onboardingCompletedAtMillis=");
        sb.append(this.onboardingCompletedAtMillis);
        sb.append(", latestMeaningfulLogAtMillis=");
        sb.append(this.latestMeaningfulLogAtMillis);
        sb.append(", lastSentAtMillis=");
        sb.append(this.lastSentAtMillis);
        sb.append(", firstNoLogReminderSent=");
        sb.append(this.firstNoLogReminderSent);
        sb.append(")");
        return sb.toString();
    }
}
