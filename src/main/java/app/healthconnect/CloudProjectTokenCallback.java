package app.healthconnect;

import com.obledex.app.MainActivity;

import java.util.Objects;

import kotlin.jvm.functions.Function1;

// Caches the prepared token provider for its cloud project, then requests the token.
public final class CloudProjectTokenCallback implements Function1 {
    public final MainActivity activity;
    public final Long cloudProjectNumber;
    public final String requestHash;
    public final G2.m_2 result;

    public CloudProjectTokenCallback(MainActivity activity, Long cloudProjectNumber, String requestHash, G2.m_2 result) {
        this.activity = activity;
        this.cloudProjectNumber = cloudProjectNumber;
        this.requestHash = requestHash;
        this.result = result;
    }

    /**
     * Stores the provider together with its project number, so the next request for the same
     * project skips preparation. It then replies through checkVerdictOptOut.
     */
    @Override
    public final Object invoke(Object p0) {
        D1.l_2 provider = (D1.l_2) p0;
        MainActivity mainActivity = this.activity;
        mainActivity.healthClient = provider;
        mainActivity.lastSyncMs = this.cloudProjectNumber;
        Objects.requireNonNull(provider);
        MainActivity.checkVerdictOptOut(provider, this.requestHash, this.result);
        return R2.j_2.a;
    }
}
