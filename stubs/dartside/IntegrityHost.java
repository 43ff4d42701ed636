// Part of the Dart-side stand-in (DartSideExample): Play Integrity.
// Calls-file keys: top-level "integrityFailPrepare": [cloud project numbers whose preparation fails];
// on a call, "integrityFailRequests": true/false makes token requests fail (or succeed again) from
// that call on. After the work it prints {"integrity": {"prepared": n}} when the file used the channel.
package dartside;

import com.obledex.app.MainActivity;

import integritystub.ShadowIntegrityManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

final class IntegrityHost implements DartSideExample.HostPart {
    private boolean used;

    @Override
    public void before(JSONObject file) throws Exception {
        ShadowIntegrityManagerFactory.reset();
        JSONArray failing = file.optJSONArray("integrityFailPrepare");
        for (int i = 0; failing != null && i < failing.length(); i++) {
            ShadowIntegrityManagerFactory.failPrepare(failing.getLong(i));
        }
        used = failing != null;
    }

    @Override
    public void beforeCall(JSONObject call) throws Exception {
        if (call.has("integrityFailRequests")) {
            ShadowIntegrityManagerFactory.failRequests(call.getBoolean("integrityFailRequests"));
        }
        used |= "com.obledex.app/integrity".equals(call.optString("channel"));
    }

    @Override
    public void after(JSONObject file, MainActivity activity) throws Exception {
        if (used) {
            System.out.println(new JSONObject().put("integrity", new JSONObject().put("prepared", ShadowIntegrityManagerFactory.preparedCount())));
        }
    }
}
