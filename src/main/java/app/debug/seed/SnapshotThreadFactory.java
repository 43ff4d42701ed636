/*
 * Names each thread snapshot-outbox and marks it daemon, so it does not hold the JVM open.
 */
package app.debug.seed;

import java.util.concurrent.ThreadFactory;

public final class SnapshotThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "snapshot-outbox");
        thread.setDaemon(true);
        return thread;
    }
}
