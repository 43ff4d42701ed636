package app.debug.seed;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Adapts a MethodChannel.Result callback to a continuation that resumes with a Boolean.
 */
public final class ContinuationCallback implements MethodChannel.Result {
    public final CancellableContinuation<? super Boolean> continuation;

    public ContinuationCallback(CancellableContinuation<? super Boolean> continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void success(Object result) {
        boolean isTrue = Intrinsics.areEqual(result, Boolean.TRUE);
        // Only Boolean.TRUE counts as success; null, false or any other value resumes with false.
        // Each callback resumes only when isActive() holds.
        if (this.continuation.isActive()) {
            this.continuation.resumeWith(Boolean.valueOf(isTrue));
        }
    }

    @Override
    public final void error(String code, String message, Object details) {
        Intrinsics.checkNotNullParameter(code, "code");
        if (this.continuation.isActive()) {
            this.continuation.resumeWith(Boolean.FALSE);
        }
    }

    @Override
    public final void notImplemented() {
        if (this.continuation.isActive()) {
            this.continuation.resumeWith(Boolean.FALSE);
        }
    }
}
