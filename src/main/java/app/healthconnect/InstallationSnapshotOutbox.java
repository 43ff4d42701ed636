/*
 * Immutable record of one queued installation snapshot upload: where it goes, what it carries,
 * when it should run and how it is identified. SnapshotStore turns it into the outbox.json object
 * and back through outboxToJson and parseOutbox. Equality and hashing cover all twelve fields, so
 * two entries match only when every field matches. copyWithoutJitter gives the same entry with its
 * late jitter set to zero.
 */
package app.healthconnect;

import java.util.Objects;

public final class InstallationSnapshotOutbox {
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String revision;
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String baseUrl;
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String installationId;
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String platform;
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String payloadJson;
    public final int version;
    public final long runAtMillis;
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String policyId;
    /**
     * Reads as 0 when the stored JSON has no late_jitter_seconds key, and copyWithoutJitter sets
     * it to 0.
     */
    public final int lateJitterSeconds;
    /**
     * When the stored value is missing or blank, parseOutbox fills this with the lowercase hex
     * SHA-256 of payloadJson, which is 64 characters.
     */
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String contentFingerprint;
    /**
     * Null when the stored JSON has no cloud_project_number key, and outboxToJson leaves the key
     * out again when this is null.
     */
    @org.jetbrains.annotations.Nullable()
    public final java.lang.Long cloudProjectNumber;
    /**
     * Null when the stored debug_token is missing or blank, and it is not written back when null.
     */
    @org.jetbrains.annotations.Nullable()
    public final java.lang.String debugToken;
    
    /**
     * Stores each argument as given and does no null or range checks of its own.
     */
    public InstallationSnapshotOutbox(@org.jetbrains.annotations.NotNull()
    java.lang.String revision, @org.jetbrains.annotations.NotNull()
    java.lang.String baseUrl, @org.jetbrains.annotations.NotNull()
    java.lang.String installationId, @org.jetbrains.annotations.NotNull()
    java.lang.String platform, @org.jetbrains.annotations.NotNull()
    java.lang.String payloadJson, int version, long runAtMillis, @org.jetbrains.annotations.NotNull()
    java.lang.String policyId, int lateJitterSeconds, @org.jetbrains.annotations.NotNull()
    java.lang.String contentFingerprint, @org.jetbrains.annotations.Nullable()
    java.lang.Long cloudProjectNumber, @org.jetbrains.annotations.Nullable()
    java.lang.String debugToken) {
        super();
        this.revision = revision;
        this.baseUrl = baseUrl;
        this.installationId = installationId;
        this.platform = platform;
        this.payloadJson = payloadJson;
        this.version = version;
        this.runAtMillis = runAtMillis;
        this.policyId = policyId;
        this.lateJitterSeconds = lateJitterSeconds;
        this.contentFingerprint = contentFingerprint;
        this.cloudProjectNumber = cloudProjectNumber;
        this.debugToken = debugToken;
    }
    
    /**
     * Copy of the given entry with its late jitter reset to zero.
     */
    @org.jetbrains.annotations.NotNull()
    public static InstallationSnapshotOutbox copyWithoutJitter(InstallationSnapshotOutbox outbox) {
        // The other eleven fields pass through unchanged, so the copy equals the original exactly
        // when the original's jitter was already 0.
        return new InstallationSnapshotOutbox(outbox.revision, outbox.baseUrl, outbox.installationId, outbox.platform,
                outbox.payloadJson, outbox.version, outbox.runAtMillis, outbox.policyId, 0, outbox.contentFingerprint,
                outbox.cloudProjectNumber, outbox.debugToken);
    }

    /**
     * The nullable Long and the strings are compared through Objects.equals, so a null
     * cloudProjectNumber or debugToken matches only another null; the three primitives are
     * compared with !=.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InstallationSnapshotOutbox)) {
            return false;
        }
        InstallationSnapshotOutbox outbox = (InstallationSnapshotOutbox) other;
        if (!Objects.equals(revision, outbox.revision)) {
            return false;
        }
        if (!Objects.equals(baseUrl, outbox.baseUrl)) {
            return false;
        }
        if (!Objects.equals(installationId, outbox.installationId)) {
            return false;
        }
        if (!Objects.equals(platform, outbox.platform)) {
            return false;
        }
        if (!Objects.equals(payloadJson, outbox.payloadJson)) {
            return false;
        }
        if (version != outbox.version) {
            return false;
        }
        if (runAtMillis != outbox.runAtMillis) {
            return false;
        }
        if (!Objects.equals(policyId, outbox.policyId)) {
            return false;
        }
        if (lateJitterSeconds != outbox.lateJitterSeconds) {
            return false;
        }
        if (!Objects.equals(contentFingerprint, outbox.contentFingerprint)) {
            return false;
        }
        if (!Objects.equals(cloudProjectNumber, outbox.cloudProjectNumber)) {
            return false;
        }
        if (!Objects.equals(debugToken, outbox.debugToken)) {
            return false;
        }
        return true;
    }

    /**
     * Folds the fields in declaration order as (fieldHash + result) * 31, with the two nullable
     * fields counting as 0 when null, so equal entries hash alike; e.g. revision hash 1 then
     * baseUrl hash 2 gives 31, then (2 + 31) * 31 = 1023.
     */
    @Override
    public final int hashCode() {
        // This line and the next nine call hashCode or the primitive hash directly, relying on the
        // NotNull fields holding non-null values.
        int result = revision.hashCode() * 31;
        result = (baseUrl.hashCode() + result) * 31;
        result = (installationId.hashCode() + result) * 31;
        result = (platform.hashCode() + result) * 31;
        result = (payloadJson.hashCode() + result) * 31;
        result = (Integer.hashCode(version) + result) * 31;
        result = (Long.hashCode(runAtMillis) + result) * 31;
        result = (policyId.hashCode() + result) * 31;
        result = (Integer.hashCode(lateJitterSeconds) + result) * 31;
        result = (contentFingerprint.hashCode() + result) * 31;
        result = (result + (cloudProjectNumber == null ? 0 : cloudProjectNumber.hashCode())) * 31;
        return result + (debugToken != null ? debugToken.hashCode() : 0);
    }

    /**
     * Prints every field in declaration order, payloadJson and debugToken included.
     */
    @Override
    public final String toString() {
        return "InstallationSnapshotOutbox(revision=" + revision + ", baseUrl=" + baseUrl + ", installationId="
                + installationId + ", platform=" + platform + ", payloadJson=" + payloadJson + ", version=" + version
                + ", runAtMillis=" + runAtMillis + ", policyId=" + policyId + ", lateJitterSeconds="
                + lateJitterSeconds + ", contentFingerprint=" + contentFingerprint + ", cloudProjectNumber="
                + cloudProjectNumber + ", debugToken=" + debugToken + ")";
    }
}
