/*
 * Tests the snapshot_upload channel and its WorkManager upload against a local SnapshotServer.
 * Staging writes outbox.json and schedule.json under the files directory and enqueues unique
 * periodic work. The worker posts a gzipped JSON body, with attestation when a project number was
 * staged, and then either records success or schedules a retry. Setup withholds a validated
 * network so work runs only inside runUpload, which brings the network up and polls until the
 * periodic work has visibly run. Other tests cover replacing the schedule, clearing the outbox by
 * fingerprint or revision, and cancel.
 */
package app.healthconnect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dartside.SnapshotHost;

import integritystub.ShadowIntegrityManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import snapshotserver.SnapshotServer;

import testsupport.AppTestCase;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SnapshotUploadTest extends AppTestCase {
    private static final String CHANNEL = "com.obledex.app/snapshot_upload";
    private static final String PERIODIC = "obledex-installation-snapshot-periodic";
    private static final String RETRY = "obledex-installation-snapshot-retry";
    /**
     * This is the JSON form of a reply whose success value is null.
     */
    private static final String OK = "{\"success\":null}";
    private final SnapshotServer server = new SnapshotServer();

    @Before
    public void startServer() throws Exception {
        server.start();
        // No validated network until runUpload, so the upload can't run while a call is awaited.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Empty capabilities on the active network mean no validated connection.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private JSONObject stage(Object... overrides) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        // The trailing slashes test that the stored base URL is normalized; the first test expects
        // them gone.
        arguments.put("baseUrl", server.baseUrl() + "//");
        arguments.put("installationId", "install-1");
        arguments.put("platform", "android");
        arguments.put("payloadJson", "{\"calories\":2100}");
        arguments.put("policyId", "daily");
        arguments.put("contentFingerprint", "fp-1");
        // Overrides come as name, value pairs and replace the defaults above.
        for (int i = 0; i < overrides.length; i += 2) {
            arguments.put((String) overrides[i], overrides[i + 1]);
        }
        return call(CHANNEL, "stage", arguments);
    }

    private JSONObject file(String name) throws Exception {
        File file = new File(new File(context.getFilesDir(), "installation_snapshot_upload"), name);
        // Returns null when the file is absent, so tests can assert that it was deleted.
        return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
    }

    private List<WorkInfo> pending(String uniqueName) throws Exception {
        List<WorkInfo> pending = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get()) {
            // Finished work is skipped, so only ENQUEUED, RUNNING or BLOCKED work counts as
            // pending.
            if (!info.getState().isFinished()) {
                pending.add(info);
            }
        }
        return pending;
    }

    /** Brings the network up, so WorkManager runs the due periodic upload; returns its WorkInfo once the run has ended. */
    private WorkInfo runUpload() throws Exception {
        // The state before the run is kept because a finished run is only visible as a change: one
        // more run attempt, or a new next schedule time.
        WorkInfo before = pending(PERIODIC).get(0);
        // Polls for up to 20 seconds in 10 ms steps before failing.
        for (int waited = 0; waited < 20_000; waited += 10) {
            // Told again each turn: WorkManager may register its network callback only after a first call.
            SnapshotHost.networkUp(context);
            shadowOf(getMainLooper()).idle();
            WorkInfo now = WorkManager.getInstance(context).getWorkInfoById(before.getId()).get();
            // After a run the periodic work is ENQUEUED again. A retry raises the attempt count,
            // while a completed period moves the next schedule time.
            if (now.getState() == WorkInfo.State.ENQUEUED && (now.getRunAttemptCount() > before.getRunAttemptCount()
                    || now.getNextScheduleTimeMillis() != before.getNextScheduleTimeMillis())) {
                return now;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the upload work did not run");
    }

    @Test
    public void stageStoresTheOutboxAndScheduleAndEnqueuesPeriodicWork() throws Exception {
        // Every override here is out of range: version 0, jitter of 100000 s, project number −3, a
        // blank debug token and an interval of 60 s.
        assertEquals(OK, stage("version", 0, "lateJitterSeconds", 100_000, "cloudProjectNumber", -3, "debugToken", "  ",
                "repeatIntervalSeconds", 60).toString());

        JSONObject outbox = file("outbox.json");
        assertEquals(server.baseUrl(), outbox.getString("base_url"));
        // The version is raised to 1 and the jitter is clamped to 86400 s, one day.
        assertEquals(1, outbox.getInt("version"));
        assertEquals(86_400, outbox.getInt("late_jitter_seconds"));
        assertEquals("fp-1", outbox.getString("content_fingerprint"));
        // The invalid project number and the blank token are left out of the outbox rather than
        // stored.
        assertFalse(outbox.has("cloud_project_number") || outbox.has("debug_token"));
        // The 60-second interval is raised to 900 s, which matches WorkManager's 15-minute minimum
        // for periodic work.
        assertEquals(900, file("schedule.json").getLong("repeat_interval_seconds"));
        WorkInfo work = pending(PERIODIC).get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertTrue(work.getTags().contains("obledex-installation-snapshot"));
    }

    @Test
    public void stageRejectsMissingStringsAndMalformedPayload() throws Exception {
        JSONObject missing = stage("installationId", " ");
        assertEquals("snapshot_stage_failed", missing.getString("error"));
        // A blank required string fails with a message naming that field.
        assertEquals("installationId is required.", missing.getString("message"));
        // Malformed payload JSON also fails staging, and neither failed stage leaves an outbox.
        assertEquals("snapshot_stage_failed", stage("payloadJson", "{calories").getString("error"));
        assertNull(file("outbox.json"));
        assertTrue(call(CHANNEL, "flush", null).getBoolean("notImplemented"));
    }

    @Test
    public void workerPostsTheGzippedSnapshotAndRecordsSuccess() throws Exception {
        // The debug token is trimmed before being sent as a header.
        stage("version", 3, "debugToken", " token-1 ");
        // A delayed one-off upload is queued as well; after the successful run, no retry-named
        // work is pending.
        SnapshotScheduler.enqueueUpload(context, 3600);

        WorkInfo work = runUpload();

        // A successful run leaves the attempt count at 0.
        assertEquals(0, work.getRunAttemptCount());
        assertEquals(0, server.rejectedCount());
        SnapshotServer.Received received = server.received().get(0);
        assertEquals("gzip", received.header("Content-Encoding"));
        assertEquals("token-1", received.header("X-ObleDex-Attestation-Debug-Token"));
        // With no project number staged, the body holds the installation id, the platform, the
        // parsed payload and the staged version, with no attestation key.
        JSONObject expected = new JSONObject("{\"installation_id\":\"install-1\",\"platform\":\"android\",\"payload\":{\"calories\":2100},\"version\":3}");
        assertEquals(expected.toString(), received.body.toString());
        // On success the fingerprint moves to last_success.json and the outbox is deleted.
        assertEquals("fp-1", file("last_success.json").getString("content_fingerprint"));
        assertNull(file("outbox.json"));
        assertTrue(pending(RETRY).isEmpty());
    }

    @Test
    public void workerAttestsThroughPlayIntegrity() throws Exception {
        stage("cloudProjectNumber", 123456789012L);

        runUpload();

        JSONObject attestation = server.received().get(0).body.getJSONObject("attestation");
        // The expected request hash is rebuilt in two steps. First the payload is hashed with
        // SHA-256 and written as lowercase hex. Then installation id, platform, the default
        // version 1 and that hex, joined by newlines, are hashed and encoded as unpadded URL-safe
        // Base64. digest resets the instance, so it can be reused.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        StringBuilder payloadSha = new StringBuilder();
        for (byte b : sha.digest("{\"calories\":2100}".getBytes(StandardCharsets.UTF_8))) {
            payloadSha.append(String.format("%02x", b));
        }
        String requestHash = Base64.encodeToString(sha.digest(("install-1\nandroid\n1\n" + payloadSha).getBytes(StandardCharsets.UTF_8)),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        assertEquals("play_integrity_standard", attestation.getString("provider"));
        assertEquals(requestHash, attestation.getString("request_hash"));
        assertEquals(ShadowIntegrityManagerFactory.tokenFor(123456789012L, requestHash), attestation.getString("integrity_token"));
    }

    @Test
    public void tooManyRequestsSchedulesTheRetryAfterClampedToOneDay() throws Exception {
        // The server answers 429 with a retry delay of 999999 s, far more than a day.
        server.respondWith(429, 999_999);
        stage();

        // The periodic run itself ends without a retry, with attempt count 0, and the wait goes to
        // separate retry work.
        assertEquals(0, runUpload().getRunAttemptCount());

        WorkInfo retry = pending(RETRY).get(0);
        // The retry's delay is within a minute of 86400000 ms, one day, rather than the delay the
        // server asked for.
        assertTrue(Math.abs(retry.getInitialDelayMillis() - 86_400_000L) < 60_000L);
        assertTrue(retry.getTags().contains("obledex-installation-snapshot"));
        // The outbox is kept for the retry, and no success is recorded.
        assertEquals("fp-1", file("outbox.json").getString("content_fingerprint"));
        assertNull(file("last_success.json"));
    }

    @Test
    public void serverErrorRetriesAndClientErrorGivesUpKeepingTheOutbox() throws Exception {
        server.respondWith(503, null);
        stage();
        // A 503 makes the periodic work retry, which raises its attempt count to 1.
        assertEquals(1, runUpload().getRunAttemptCount());
        assertEquals(1, server.received().size());

        // A new schedule replaces the backed-off work, so the next upload is due at once.
        server.respondWith(404, null);
        // The changed policy replaces the backed-off work. The 404 then ends the run without a
        // retry, leaving the outbox in place.
        stage("policyId", "weekly");
        assertEquals(0, runUpload().getRunAttemptCount());
        assertEquals(2, server.received().size());
        assertTrue(pending(RETRY).isEmpty());
        assertEquals("fp-1", file("outbox.json").getString("content_fingerprint"));
        assertNull(file("last_success.json"));
    }

    @Test
    public void scheduleIsKeptUntilPolicyOrIntervalChanges() throws Exception {
        stage();
        UUID first = pending(PERIODIC).get(0).getId();
        stage("contentFingerprint", "fp-2");
        // The same policy and interval keep the periodic work's id even when the content changes.
        assertEquals(first, pending(PERIODIC).get(0).getId());

        stage("repeatIntervalSeconds", 3600);
        UUID second = pending(PERIODIC).get(0).getId();
        // A new interval replaces the work with a new id.
        assertNotEquals(first, second);
        stage("repeatIntervalSeconds", 3600, "policyId", "weekly");
        // A new policy also replaces the work, and only one periodic work stays pending.
        assertNotEquals(second, pending(PERIODIC).get(0).getId());
        assertEquals(1, pending(PERIODIC).size());
    }

    @Test
    public void recordSuccessfulUploadClearsOnlyTheMatchingOutboxAndDedupsRestaging() throws Exception {
        stage();
        Map<String, Object> other = new HashMap<>();
        other.put("contentFingerprint", "fp-0");
        // Recording a different fingerprint stores it as the last success but leaves the fp-1
        // outbox untouched.
        assertEquals(OK, call(CHANNEL, "recordSuccessfulUpload", other).toString());
        assertEquals("fp-0", file("last_success.json").getString("content_fingerprint"));
        assertEquals("fp-1", file("outbox.json").getString("content_fingerprint"));

        // Staging the content that was last uploaded drops the pending outbox instead.
        stage("contentFingerprint", "fp-0");
        assertNull(file("outbox.json"));

        stage();
        Map<String, Object> same = new HashMap<>();
        same.put("contentFingerprint", "fp-1");
        // Recording the staged outbox's own fingerprint clears that outbox.
        call(CHANNEL, "recordSuccessfulUpload", same);
        assertNull(file("outbox.json"));
    }

    @Test
    public void clearingAnOlderRevisionKeepsTheNewerOutbox() throws Exception {
        stage();
        // Each stage gives the outbox a new revision, so clearing by the older revision must not
        // touch the newer outbox.
        String older = file("outbox.json").getString("revision");
        stage("contentFingerprint", "fp-2");

        SnapshotStore.clearOutbox(context, older);
        assertEquals("fp-2", file("outbox.json").getString("content_fingerprint"));
        SnapshotStore.clearOutbox(context, file("outbox.json").getString("revision"));
        assertNull(file("outbox.json"));
    }

    @Test
    public void cancelDeletesTheOutboxAndAllSnapshotWork() throws Exception {
        stage();
        // The extra delayed upload makes two tagged works, the periodic one and this one.
        SnapshotScheduler.enqueueUpload(context, 3600);

        assertEquals(OK, call(CHANNEL, "cancel", null).toString());

        assertNull(file("outbox.json"));
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag("obledex-installation-snapshot").get()) {
            assertEquals(WorkInfo.State.CANCELLED, info.getState());
        }
        // Cancel keeps both entries, now CANCELLED, rather than removing them.
        assertEquals(2, WorkManager.getInstance(context).getWorkInfosByTag("obledex-installation-snapshot").get().size());
    }
}
