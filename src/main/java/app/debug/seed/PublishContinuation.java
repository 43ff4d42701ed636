/*
 * Resumption frame for TargetPublicationWorker.doWork. When the awaited call completes,
 * invokeSuspend stores its outcome in result, marks label as resumed and re-enters doWork, passing
 * this same frame back in.
 */
package app.debug.seed;

import com.obledex.app.TargetPublicationWorker;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PublishContinuation extends ContinuationImpl {
    public TargetPublicationWorker savedWorker;
    public TargetSnapshotStore savedStore;
    public Object result;
    public final TargetPublicationWorker worker;
    public int label;

    public PublishContinuation(TargetPublicationWorker worker, Continuation<Object> completion) {
        super(completion);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object outcome) {
        this.result = outcome;
        // flags the state machine as resumed
        this.label |= Integer.MIN_VALUE;
        return this.worker.doWork(this);
    }
}
