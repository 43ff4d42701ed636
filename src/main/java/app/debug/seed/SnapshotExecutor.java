/*
 * One shared single-thread executor runs submitted tasks one at a time, in order.
 */
package app.debug.seed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SnapshotExecutor {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new SnapshotThreadFactory());
}
