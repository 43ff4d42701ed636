package app.debug.seed;

import android.content.SharedPreferences;

import kotlin.jvm.functions.Function2;

import Q2.j_2;

import U2.d_2;

import W2.h_2;

import q3.u_2;

/**
 * Coroutine body that reports whether the stored snapshot is corrupt. It reads only the
 * preferences and the snapshot loader of the given store.
 */
public final class SnapshotValidationCoroutine extends h_2 implements Function2 {
    public final TargetSnapshotStore store;

    public SnapshotValidationCoroutine(TargetSnapshotStore targetSnapshotStore, d_2 block) {
        super(2, block);
        this.store = targetSnapshotStore;
    }

    @Override
    public final d_2 b(d_2 completion, Object obj) {
        // Each run gets a fresh instance bound to the same store, so no state is shared between
        // runs.
        return new SnapshotValidationCoroutine(this.store, completion);
    }

    // true when a snapshot is stored but cannot be read back as a valid one
    @Override
    public final Object e(Object outcome) {
        V2.a_2 suspendState = V2.a_2.COROUTINE_SUSPENDED;
        android.support.v4.media.session.a_2.K(outcome);
        TargetSnapshotStore targetSnapshotStore = this.store;
        SharedPreferences sharedPreferences = targetSnapshotStore.prefs;
        // A missing key gives false, so only a stored value that fails to load counts as corrupt.
        return Boolean.valueOf(sharedPreferences.contains("snapshot") && targetSnapshotStore.loadSnapshot() == null);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SnapshotValidationCoroutine) b((d_2) obj2, (u_2) obj)).e(j_2.a);
    }
}
