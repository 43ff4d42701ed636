/*
 * Suspend lambda that reports whether the store's preferences hold a snapshot entry that
 * loadSnapshot rejects. The body never suspends, so invoke returns the Boolean directly.
 */
package app.debug.seed;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlinx.coroutines.CoroutineScope;

public final class SnapshotValidationCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TargetSnapshotStore store;

    public SnapshotValidationCoroutine(TargetSnapshotStore store, Continuation<Object> completion) {
        super(2, completion);
        this.store = store;
    }

    @Override
    public final Continuation create(Object value, Continuation<?> completion) {
        // The scope argument is ignored; each copy shares the same store.
        return new SnapshotValidationCoroutine(this.store, (Continuation<Object>) completion);
    }

    // true when a snapshot is stored but cannot be read back as a valid one
    @Override
    public final Object invokeSuspend(Object outcome) {
        // Rethrows if the coroutine was resumed with a failure.
        ResultKt.throwOnFailure(outcome);
        // The && skips loading when no entry exists, so an empty store yields false, not true.
        return Boolean.valueOf(this.store.prefs.contains("snapshot") && this.store.loadSnapshot() == null);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SnapshotValidationCoroutine) create((CoroutineScope) scope, (Continuation<?>) completion)).invokeSuspend(Unit.INSTANCE);
    }
}
