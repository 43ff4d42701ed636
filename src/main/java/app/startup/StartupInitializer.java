/*
 * Runs each startup initializer at most once per instance. A lazily created singleton scans a
 * metadata bundle for entries whose value equals a marker string resource and records the keys
 * that name Initializer classes. It then creates each one, creating its dependencies first,
 * depth-first. Results are cached in initialized by class, and the visited set holds the chain of
 * classes now being created, which is how cycles are detected.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;

import androidx.startup.Initializer;
import androidx.startup.StartupException;
import androidx.tracing.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class StartupInitializer {

    /**
     * volatile plus the second null check inside the lock means only one instance is built, even
     * when several threads call this at once.
     */
    public static volatile StartupInitializer instance = null;
    public static final Object LOCK = new Object();
    public final HashSet<Class<? extends Initializer<?>>> discovered;
    public final HashMap<Class<? extends Initializer<?>>, Object> initialized;
    public final Context appContext;

    public StartupInitializer(Context context) {
        // Keeps the application context rather than the one passed in, so the singleton does not
        // hold on to a shorter-lived context.
        this.appContext = context.getApplicationContext();
        this.discovered = new HashSet<>();
        this.initialized = new HashMap<>();
    }

    public static StartupInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new StartupInitializer(context);
                }
            }
        }

        return instance;
    }

    // Collects the metadata entries whose value marks them as initializers, then runs them.
    public void discoverInitializers(Bundle metadata) {
        String initializerMarker = this.appContext.getString(2131492864);

        // A null bundle returns with nothing discovered and nothing run.
        if (metadata == null) return;
        try {
            HashSet<Class<?>> visited = new HashSet<>();

            for (String key : metadata.keySet()) {
                if (initializerMarker.equals(metadata.getString(key, null))) {
                    // An unknown class name aborts discovery with StartupException. Classes
                    // that are not Initializer implementations are skipped.
                    Class<?> startupClass = Class.forName(key);
                    if (Initializer.class.isAssignableFrom(startupClass)) {
                        discovered.add((Class<? extends Initializer<?>>) startupClass);
                    }
                }
            }

            // discovered is an instance field, so classes found by an earlier call are walked
            // again; those already in initialized are skipped.
            for (Class<? extends Initializer<?>> initializerClass : discovered) {
                initialize(initializerClass, visited);
            }

        } catch (ClassNotFoundException exception) {
            throw new StartupException(exception);
        }
    }

    public void initialize(Class<? extends Initializer<?>> initializerClass, HashSet<Class<?>> visited) {
        boolean traceEnabled = Trace.isEnabled();

        try {
            if (traceEnabled) {
                Trace.beginSection(initializerClass.getSimpleName());
            }
            // Example: if A depends on B and B on A, A is added, then B, then B's dependency A is
            // found in visited and this throws.
            if (visited.contains(initializerClass)) {
                String message = "Cannot initialize " + initializerClass.getName() + ". Cycle detected.";
                throw new IllegalStateException(message);
            } else if (!initialized.containsKey(initializerClass)) {
                visited.add(initializerClass);

                try {
                    // Requires a no-arg constructor. Any Throwable, including a cycle error from a
                    // nested dependency, is wrapped in StartupException.
                    Initializer<?> initializer = initializerClass.getDeclaredConstructor().newInstance();
                    List<Class<? extends Initializer<?>>> dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        Iterator iterator = dependencies.iterator();

                        while (iterator.hasNext()) {
                            Class<? extends Initializer<?>> dependency = (Class) iterator.next();
                            if (!initialized.containsKey(dependency)) {
                                this.initialize(dependency, visited);
                            }
                        }
                    }

                    Object result = initializer.create(appContext);
                    // The class leaves visited only after create succeeds, so the set holds just
                    // the current dependency path.
                    visited.remove(initializerClass);
                    initialized.put(initializerClass, result);
                } catch (Throwable e) {
                    throw new StartupException(e);
                }
            } else {
                // An already initialized class creates nothing new.
                initialized.get(initializerClass);
            }
        } finally {
            Trace.endSection();
        }

    }
}
