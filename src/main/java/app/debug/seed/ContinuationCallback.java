package app.debug.seed;

import G2.o_2;

import f3.i_2;

import q3.h_2;

/**
 * Adapts an o_2 result callback to a continuation that resumes with a Boolean.
 */
public final class ContinuationCallback implements o_2 {
    public final h_2 continuation;

    public ContinuationCallback(h_2 cancellableContinuation) {
        this.continuation = cancellableContinuation;
    }

    @Override
    public final void b(Object obj) {
        boolean isTrue = i_2.a(obj, Boolean.TRUE);
        h_2 cancellableContinuation = this.continuation;
        // Only Boolean.TRUE counts as success; null, false or any other value resumes with false.
        // Each callback resumes only when x() holds.
        if (cancellableContinuation.x()) {
            cancellableContinuation.resumeWith(Boolean.valueOf(isTrue));
        }
    }

    @Override
    public final void a(String code, String message, Object obj) {
        i_2.e(code, "code");
        h_2 cancellableContinuation = this.continuation;
        if (cancellableContinuation.x()) {
            cancellableContinuation.resumeWith(Boolean.FALSE);
        }
    }

    @Override
    public final void c() {
        h_2 cancellableContinuation = this.continuation;
        if (cancellableContinuation.x()) {
            cancellableContinuation.resumeWith(Boolean.FALSE);
        }
    }
}
