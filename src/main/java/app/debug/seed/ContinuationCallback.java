package app.debug.seed;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Adapts a MethodChannel.Result callback to a continuation that resumes with a Boolean.
 */
public final class ContinuationCallback implements MethodChannel.Result {
    public final CancellableContinuation<? super Boolean> continuation;

    public ContinuationCallback(CancellableContinuation<? super Boolean> cancellableContinuation) {
        this.continuation = cancellableContinuation;
    }

    @Override
    public final void success(Object obj) {
        boolean isTrue = Intrinsics.areEqual(obj, Boolean.TRUE);
        CancellableContinuation<? super Boolean> cancellableContinuation = this.continuation;
        // Only Boolean.TRUE counts as success; null, false or any other value resumes with false.
        // Each callback resumes only when isActive() holds.
        if (cancellableContinuation.isActive()) {
            cancellableContinuation.resumeWith(Boolean.valueOf(isTrue));
        }
    }

    @Override
    public final void error(String code, String message, Object obj) {
        Intrinsics.checkNotNullParameter(code, "code");
        CancellableContinuation<? super Boolean> cancellableContinuation = this.continuation;
        if (cancellableContinuation.isActive()) {
            cancellableContinuation.resumeWith(Boolean.FALSE);
        }
    }

    @Override
    public final void notImplemented() {
        CancellableContinuation<? super Boolean> cancellableContinuation = this.continuation;
        if (cancellableContinuation.isActive()) {
            cancellableContinuation.resumeWith(Boolean.FALSE);
        }
    }
}
