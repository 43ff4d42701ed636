// Stand-in for Google Play's Integrity service (Play Integrity 1.4.0, Standard API), which a test
// machine does not have. Under Robolectric this shadow replaces
// IntegrityManagerFactory.createStandard(Context) and hands out an in-memory StandardIntegrityManager:
// prepareIntegrityToken gives a token provider for the request's cloud project number (or fails for
// project numbers the test marked), and the provider's request gives a token computed from the
// project number and the request hash (hex SHA-256 of "<project>:<hash>"), or fails when the test
// asked for that. Register it in robolectric.properties:
//   shadows=integritystub.ShadowIntegrityManagerFactory
// with com.google.android.play.core.integrity in instrumentedPackages.
package integritystub;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest;
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityToken;
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider;
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IntegrityManagerFactory.class)
public class ShadowIntegrityManagerFactory {
    private static final Set<Long> failingProjects = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger prepared = new AtomicInteger();
    private static volatile boolean requestsFail = false;

    @Implementation
    protected static StandardIntegrityManager createStandard(Context context) {
        return new Manager();
    }

    /** Makes prepareIntegrityToken fail for this cloud project number. */
    public static void failPrepare(long cloudProjectNumber) {
        failingProjects.add(cloudProjectNumber);
    }

    /** Makes every provider's request(...) fail (true) or succeed again (false). */
    public static void failRequests(boolean fail) {
        requestsFail = fail;
    }

    /** How many prepareIntegrityToken calls succeeded since the last reset. */
    public static int preparedCount() {
        return prepared.get();
    }

    public static void reset() {
        failingProjects.clear();
        prepared.set(0);
        requestsFail = false;
    }

    /** The token the stand-in gives for this project number and request hash. */
    public static String tokenFor(long cloudProjectNumber, String requestHash) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((cloudProjectNumber + ":" + requestHash).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class Manager implements StandardIntegrityManager {
        @Override
        public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
            // b() is the request's cloud project number (the library's own accessor name).
            long projectNumber = request.b();
            if (failingProjects.contains(projectNumber)) {
                return Tasks.forException(new IllegalStateException(
                        "Integrity stand-in: prepareIntegrityToken failed for project " + projectNumber));
            }
            prepared.incrementAndGet();
            return Tasks.forResult(new Provider(projectNumber));
        }
    }

    static final class Provider implements StandardIntegrityTokenProvider {
        private final long projectNumber;

        Provider(long projectNumber) {
            this.projectNumber = projectNumber;
        }

        @Override
        public Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request) {
            if (requestsFail) {
                return Tasks.forException(new IllegalStateException(
                        "Integrity stand-in: token request failed for project " + projectNumber));
            }
            return Tasks.forResult(new Token(tokenFor(projectNumber, request.requestHash())));
        }
    }

    static final class Token extends StandardIntegrityToken {
        private final String token;

        Token(String token) {
            this.token = token;
        }

        @Override
        public String token() {
            return token;
        }

        @Override
        public Task<Integer> showDialog(Activity activity, int dialogType) {
            return Tasks.forException(new UnsupportedOperationException("Integrity stand-in shows no dialogs"));
        }
    }
}
