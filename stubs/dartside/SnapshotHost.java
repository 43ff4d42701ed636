// Part of the Dart-side stand-in (DartSideExample): the snapshot server.
// Calls-file keys: top-level "snapshotServer": {"status": n, "retryAfterSeconds": s} sets how the
// loopback server (snapshotserver.SnapshotServer) answers uploads (200 and no Retry-After by default).
// The server starts when that key is present or a call argument holds "{snapshotServer}", which is
// replaced by the server's base URL. The device's network is up (WorkManager's CONNECTED work may
// run). After the work it prints {"snapshotServer": {"received": [...], "rejected": n}}.
package dartside;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.obledex.app.MainActivity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import snapshotserver.SnapshotServer;

import static org.robolectric.Shadows.shadowOf;

public final class SnapshotHost implements DartSideExample.HostPart {
    static final String PLACEHOLDER = "{snapshotServer}";
    private SnapshotServer server;

    @Override
    public void before(JSONObject file) throws Exception {
        networkUp(RuntimeEnvironment.getApplication());
        JSONObject setup = file.optJSONObject("snapshotServer");
        if (setup != null || file.optJSONArray("calls") != null && file.getJSONArray("calls").toString().contains(PLACEHOLDER)) {
            server = new SnapshotServer();
            server.start();
            if (setup != null) {
                server.respondWith(setup.optInt("status", 200), setup.has("retryAfterSeconds") ? setup.getInt("retryAfterSeconds") : null);
            }
        }
    }

    @Override
    public void beforeCall(JSONObject call) throws Exception {
        JSONObject arguments = call.optJSONObject("arguments");
        if (server == null || arguments == null) {
            return;
        }
        for (Iterator<String> keys = arguments.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = arguments.get(key);
            if (value instanceof String && ((String) value).contains(PLACEHOLDER)) {
                arguments.put(key, ((String) value).replace(PLACEHOLDER, server.baseUrl()));
            }
        }
    }

    @Override
    public void after(JSONObject file, MainActivity activity) throws Exception {
        if (server == null) {
            return;
        }
        JSONArray received = new JSONArray();
        for (SnapshotServer.Received request : server.received()) {
            received.put(new JSONObject()
                    .put("contentEncoding", request.header("Content-Encoding"))
                    .put("debugToken", request.header("X-ObleDex-Attestation-Debug-Token"))
                    .put("body", request.body));
        }
        System.out.println(new JSONObject().put("snapshotServer", new JSONObject().put("received", received).put("rejected", server.rejectedCount())));
        server.stop();
        server = null;
    }

    /**
     * The device's network is up and validated: the active network's capabilities say so (read when
     * WorkManager starts tracking a CONNECTED constraint), and the callbacks registered so far are told.
     */
    public static void networkUp(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }
}
