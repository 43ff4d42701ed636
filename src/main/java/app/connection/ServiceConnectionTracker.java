/*
 * Binds to and unbinds from an Android service. bind refuses a component whose package is stopped,
 * then picks the bindService overload the API level allows. unbind tolerates connections the
 * system no longer holds.
 */
package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

import com.google.android.gms.common.wrappers.Wrappers;

import l1.z_2;

public final class ServiceConnectionTracker {
    public static volatile ServiceConnectionTracker instance;
    public static final Object lock = new Object();

    /**
     * Unbinding a connection that is not bound, or is already gone, throws one of these three
     * exceptions, and each one is swallowed, so a second unbind returns quietly.
     */
    public final void unbind(Context context, z_2 connection) {
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException e) {
            return;
        } catch (IllegalStateException e) {
            return;
        } catch (NoSuchElementException e) {
            // ignored
        }
    }

    public final boolean bind(Context context, String key, Intent intent, z_2 connection, Executor executor) {
        ComponentName component = intent.getComponent();
        if (component != null) {
            String packageName = component.getPackageName();
            try {
                // A package the manager cannot find falls through to the bind below; only an
                // installed package with the stopped flag returns false here.
                if ((Wrappers.packageManager(context).getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                    Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        // The executor overload exists from API 29 (Q); below that, or with a null executor, the
        // plain overload is used, and both pass the same flags value.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || executor == null) ? context.bindService(intent, connection, 4225) : context.bindService(intent, 4225, executor, connection);
    }
}
