/*
 * Holds one shared single-thread executor, so submitted tasks run one at a time in submission
 * order.
 */
package app.healthconnect;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.debug.seed.SnapshotThreadFactory;

public abstract class TaskExecutor {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new SnapshotThreadFactory());
}
