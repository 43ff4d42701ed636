/*
 * Immutable value record for one queued installation snapshot, holding the target URL,
 * installation and platform identifiers, a JSON payload, scheduling numbers and optional
 * credentials. Identity is by value across all twelve fields: equals, hashCode and toString each
 * walk them in declaration order, so instances can serve as set elements or map keys.
 * withoutJitter derives a changed copy and leaves the source untouched.
 */
package app.debug.seed;

import kotlin.jvm.internal.Intrinsics;

public final class InstallationSnapshotOutbox {
    /**
     * Nullable; unlike the six required strings, the constructor leaves it unchecked.
     */
    public final String revision;
    public final String baseUrl;
    public final String installationId;
    public final String platform;
    public final String payloadJson;
    public final int version;
    public final long runAtMillis;
    public final String policyId;
    public final int lateJitterSeconds;
    public final String contentFingerprint;
    /**
     * Boxed so it can be absent; equals uses areEqual, so two nulls match, and two equal values in
     * different Long boxes also match.
     */
    public final Long cloudProjectNumber;
    public final String debugToken;

    /**
     * The six checked parameters throw on null before any field is assigned; revision,
     * cloudProjectNumber and debugToken may be null.
     */
    public InstallationSnapshotOutbox(String revision, String baseUrl, String installationId, String platform, String payloadJson, int version, long runAtMillis, String policyId, int lateJitterSeconds, String contentFingerprint, Long cloudProjectNumber, String debugToken) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Intrinsics.checkNotNullParameter(installationId, "installationId");
        Intrinsics.checkNotNullParameter(platform, "platform");
        Intrinsics.checkNotNullParameter(payloadJson, "payloadJson");
        Intrinsics.checkNotNullParameter(policyId, "policyId");
        Intrinsics.checkNotNullParameter(contentFingerprint, "contentFingerprint");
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

    // Copy of the entry with the late jitter reset to zero.
    public static InstallationSnapshotOutbox withoutJitter(InstallationSnapshotOutbox entry) {
        // Because lateJitterSeconds takes part in equals and hashCode, the copy equals its source
        // only when the source jitter was already 0; a source with a jitter of 45 yields an
        // unequal entry.
        return new InstallationSnapshotOutbox(entry.revision, entry.baseUrl, entry.installationId, entry.platform, entry.payloadJson, entry.version, entry.runAtMillis, entry.policyId, 0, entry.contentFingerprint, entry.cloudProjectNumber, entry.debugToken);
    }

    @Override
    public final boolean equals(Object other) {
        // The same reference short-circuits before any field comparison.
        if (this == other) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false.
        if (!(other instanceof InstallationSnapshotOutbox)) {
            return false;
        }
        InstallationSnapshotOutbox installationSnapshotOutbox = (InstallationSnapshotOutbox) other;
        // Strings and the boxed Long go through the null-tolerant areEqual; the int and long
        // fields compare with ==, so runAtMillis must match to the millisecond.
        return Intrinsics.areEqual(this.revision, installationSnapshotOutbox.revision) && Intrinsics.areEqual(this.baseUrl, installationSnapshotOutbox.baseUrl) && Intrinsics.areEqual(this.installationId, installationSnapshotOutbox.installationId) && Intrinsics.areEqual(this.platform, installationSnapshotOutbox.platform) && Intrinsics.areEqual(this.payloadJson, installationSnapshotOutbox.payloadJson) && this.version == installationSnapshotOutbox.version && this.runAtMillis == installationSnapshotOutbox.runAtMillis && Intrinsics.areEqual(this.policyId, installationSnapshotOutbox.policyId) && this.lateJitterSeconds == installationSnapshotOutbox.lateJitterSeconds && Intrinsics.areEqual(this.contentFingerprint, installationSnapshotOutbox.contentFingerprint) && Intrinsics.areEqual(this.cloudProjectNumber, installationSnapshotOutbox.cloudProjectNumber) && Intrinsics.areEqual(this.debugToken, installationSnapshotOutbox.debugToken);
    }

    /**
     * Hashes the fields in the same order equals compares them; a new field must be added to both.
     * A null revision, project number or token contributes 0.
     */
    @Override
    public final int hashCode() {
        // Each step adds one field's hash and multiplies by 31, with int overflow wrapping
        // silently; the last field is added without a final multiply. If every earlier field
        // hashed to 0 and debugToken hashed to 7, the result would be 7.
        int hash = (this.revision == null ? 0 : this.revision.hashCode()) * 31;
        hash = (this.baseUrl.hashCode() + hash) * 31;
        hash = (this.installationId.hashCode() + hash) * 31;
        hash = (this.platform.hashCode() + hash) * 31;
        hash = (this.payloadJson.hashCode() + hash) * 31;
        hash = (Integer.hashCode(this.version) + hash) * 31;
        // Long.hashCode XORs the upper and lower 32 bits, so values that differ only in their high
        // bits still hash apart.
        hash = (Long.hashCode(this.runAtMillis) + hash) * 31;
        hash = (this.policyId.hashCode() + hash) * 31;
        hash = (Integer.hashCode(this.lateJitterSeconds) + hash) * 31;
        hash = (this.contentFingerprint.hashCode() + hash) * 31;
        Long projectNumber = this.cloudProjectNumber;
        hash = (hash + (projectNumber == null ? 0 : projectNumber.hashCode())) * 31;
        String token = this.debugToken;
        return hash + (token != null ? token.hashCode() : 0);
    }

    /**
     * Prints every field in declaration order, with nulls shown as the text null, including
     * payloadJson and debugToken exactly as stored.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("InstallationSnapshotOutbox(revision=");
        sb.append(this.revision);
        sb.append(", baseUrl=");
        sb.append(this.baseUrl);
        sb.append(", installationId=");
        sb.append(this.installationId);
        sb.append(", platform=");
        sb.append(this.platform);
        sb.append(", payloadJson=");
        sb.append(this.payloadJson);
        sb.append(", version=");
        sb.append(this.version);
        sb.append(", runAtMillis=");
        sb.append(this.runAtMillis);
        sb.append(", policyId=");
        sb.append(this.policyId);
        sb.append(", lateJitterSeconds=");
        sb.append(this.lateJitterSeconds);
        sb.append(", contentFingerprint=");
        sb.append(this.contentFingerprint);
        sb.append(", cloudProjectNumber=");
        sb.append(this.cloudProjectNumber);
        sb.append(", debugToken=");
        sb.append(this.debugToken);
        sb.append(")");
        return sb.toString();
    }
}
