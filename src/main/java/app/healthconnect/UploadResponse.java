/*
 * Immutable pair of a status code and a retry delay in seconds, compared by both values.
 */
package app.healthconnect;

public final class UploadResponse {
    public final int statusCode;
    public final long retryAfterSeconds;
    
    /**
     * Takes the retry delay first and the status code second, the reverse of the field order.
     */
    public UploadResponse(long retryAfterSeconds, int statusCode) {
        super();
        this.statusCode = statusCode;
        this.retryAfterSeconds = retryAfterSeconds;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UploadResponse)) {
            return false;
        }
        UploadResponse response = (UploadResponse) other;
        if (statusCode != response.statusCode) {
            return false;
        }
        return retryAfterSeconds == response.retryAfterSeconds;
    }

    @Override
    public final int hashCode() {
        // Example: status 503 and retry 30 give 503 * 31 + 30 = 15623.
        int result = Integer.hashCode(statusCode) * 31;
        return Long.hashCode(retryAfterSeconds) + result;
    }

    @Override
    public final String toString() {
        return "UploadResponse(statusCode=" + statusCode + ", retryAfterSeconds=" + retryAfterSeconds + ")";
    }
}
