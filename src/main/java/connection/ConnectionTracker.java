/*
 * Binds to and unbinds from services, refusing a bind when the intent names a component whose
 * installed package is in the stopped state. unbindQuietly swallows the three listed exceptions,
 * so unbinding a connection that is not registered does not throw.
 */
package connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import binding.TrackedConnection;

import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

import com.google.android.gms.common.wrappers.Wrappers;

public final class ConnectionTracker {
    public static volatile ConnectionTracker instance;
    public static final Object lock = new Object();

    public final void unbindQuietly(Context context, TrackedConnection connection) {
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException unused) {
        }
    }

    /**
     * Returns false without binding for a stopped package and otherwise returns bindService's
     * result. The bind is still attempted when the package cannot be found or the intent has no
     * explicit component.
     */
    public final boolean bindTrackedService(Context context, String caller, Intent intent, TrackedConnection connection, Executor executor) {
        ComponentName component = intent.getComponent();
        if (component != null) {
            String packageName = component.getPackageName();
            try {
                ApplicationInfo applicationInfo = Wrappers.packageManager(context).getApplicationInfo(packageName, 0);
                // Refuse to bind into a package that is in the stopped state.
                if ((applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                    Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        // Before API 29, or when no executor is given, the plain bindService path is used.
        // Otherwise the executor overload of bindService is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || executor == null) {
            return context.bindService(intent, connection, 4225);
        }
        // Both paths pass the same flags value; on this path callbacks are delivered on the given
        // executor.
        return context.bindService(intent, 4225, executor, connection);
    }
}
