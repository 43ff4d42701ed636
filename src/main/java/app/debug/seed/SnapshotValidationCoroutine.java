package app.debug.seed;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that reports whether the stored snapshot is corrupt. It reads only the
 * preferences and the snapshot loader of the given store.
 */
public final class SnapshotValidationCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TargetSnapshotStore store;

    public SnapshotValidationCoroutine(TargetSnapshotStore targetSnapshotStore, Continuation<Object> block) {
        super(2, block);
        this.store = targetSnapshotStore;
    }

    @Override
    public final Continuation create(Object obj, Continuation<?> completion) {
        // Each run gets a fresh instance bound to the same store, so no state is shared between
        // runs.
        return new SnapshotValidationCoroutine(this.store, (Continuation<Object>) completion);
    }

    // true when a snapshot is stored but cannot be read back as a valid one
    @Override
    public final Object invokeSuspend(Object outcome) {
        CoroutineSingletons suspendState = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(outcome);
        TargetSnapshotStore targetSnapshotStore = this.store;
        SharedPreferences sharedPreferences = targetSnapshotStore.prefs;
        // A missing key gives false, so only a stored value that fails to load counts as corrupt.
        return Boolean.valueOf(sharedPreferences.contains("snapshot") && targetSnapshotStore.loadSnapshot() == null);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SnapshotValidationCoroutine) create((CoroutineScope) obj, (Continuation<?>) obj2)).invokeSuspend(Unit.INSTANCE);
    }
}
