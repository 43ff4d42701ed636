package app.healthconnect;

import com.obledex.app.MainActivity;

import com.google.android.play.core.integrity.StandardIntegrityManager;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Caches the prepared token provider for its cloud project, then requests the token.
public final class CloudProjectTokenCallback implements Function1 {
    public final MainActivity activity;
    public final Long cloudProjectNumber;
    public final String requestHash;
    public final MethodChannel.Result result;

    public CloudProjectTokenCallback(MainActivity activity, Long cloudProjectNumber, String requestHash, MethodChannel.Result result) {
        this.activity = activity;
        this.cloudProjectNumber = cloudProjectNumber;
        this.requestHash = requestHash;
        this.result = result;
    }

    /**
     * Stores the provider together with its project number, so the next request for the same
     * project skips preparation. It then replies through fetchIntegrityVerdict.
     */
    @Override
    public final Object invoke(Object preparedProvider) {
        StandardIntegrityManager.StandardIntegrityTokenProvider provider = (StandardIntegrityManager.StandardIntegrityTokenProvider) preparedProvider;
        this.activity.integrityTokenProvider = provider;
        this.activity.integrityProjectNumber = this.cloudProjectNumber;
        MainActivity.fetchIntegrityVerdict(provider, this.requestHash, this.result);
        return Unit.INSTANCE;
    }
}
