/*
 * Tests the integrity channel's requestIntegrityToken. The request hash is trimmed, and a token
 * provider is prepared once per cloud project number, with only the most recent project's provider
 * cached. Bad arguments are refused before any preparation, and failures in preparation and in the
 * request map to distinct error codes.
 */
package app.healthconnect;

import java.util.HashMap;
import java.util.Map;

import integritystub.ShadowIntegrityManagerFactory;

import org.json.JSONObject;
import org.junit.Test;

import testsupport.AppTestCase;

import static org.junit.Assert.assertEquals;

public class IntegrityChannelTest extends AppTestCase {
    private static final String CHANNEL = "com.obledex.app/integrity";

    /**
     * A HashMap is used rather than Map.of so that null arguments can be sent to test the missing
     * cases.
     */
    private JSONObject request(Object requestHash, Object cloudProjectNumber) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("requestHash", requestHash);
        arguments.put("cloudProjectNumber", cloudProjectNumber);
        return call(CHANNEL, "requestIntegrityToken", arguments);
    }

    @Test
    public void repliesTheTokenForTheTrimmedHash() throws Exception {
        // The spaces around the hash are trimmed before the token is requested.
        JSONObject reply = request("  hash-1 ", 123456789012L);

        assertEquals(ShadowIntegrityManagerFactory.tokenFor(123456789012L, "hash-1"), reply.getString("success"));
    }

    @Test
    public void preparesOnceAndAgainForAnotherProjectNumber() throws Exception {
        assertEquals(ShadowIntegrityManagerFactory.tokenFor(7, "a"), request("a", 7).getString("success"));
        assertEquals(ShadowIntegrityManagerFactory.tokenFor(7, "b"), request("b", 7).getString("success"));
        // The two requests for project 7 share a single preparation.
        assertEquals(1, ShadowIntegrityManagerFactory.preparedCount());

        assertEquals(ShadowIntegrityManagerFactory.tokenFor(8, "a"), request("a", 8).getString("success"));
        assertEquals(2, ShadowIntegrityManagerFactory.preparedCount());
        // The cache holds the last project's provider only.
        assertEquals(ShadowIntegrityManagerFactory.tokenFor(7, "c"), request("c", 7).getString("success"));
        assertEquals(3, ShadowIntegrityManagerFactory.preparedCount());
    }

    @Test
    public void rejectsMissingHashOrProjectNumber() throws Exception {
        assertEquals("invalid_request_hash", request(null, 7).getString("error"));
        // A blank hash with project 0 reports the hash error, so the hash is checked before the
        // project number.
        assertEquals("invalid_request_hash", request(" ", 0).getString("error"));
        assertEquals("invalid_cloud_project_number", request("a", null).getString("error"));
        // Zero and negative project numbers are refused the same way as a missing one.
        assertEquals("invalid_cloud_project_number", request("a", 0).getString("error"));
        assertEquals("invalid_cloud_project_number", request("a", -5).getString("error"));
        // None of the refused requests prepared a provider.
        assertEquals(0, ShadowIntegrityManagerFactory.preparedCount());
        // Preparation is not exposed as a channel method.
        assertEquals(true, call(CHANNEL, "prepareIntegrityToken", null).getBoolean("notImplemented"));
    }

    @Test
    public void reportsFailedPreparationAndFailedRequests() throws Exception {
        ShadowIntegrityManagerFactory.failPrepare(555);
        JSONObject prepareFailed = request("a", 555);
        assertEquals("prepare_integrity_token_failed", prepareFailed.getString("error"));
        assertEquals("Integrity stand-in: prepareIntegrityToken failed for project 555", prepareFailed.getString("message"));

        // This successful request caches project 7's provider before request failures are switched
        // on.
        request("a", 7);
        ShadowIntegrityManagerFactory.failRequests(true);
        assertEquals("request_integrity_token_failed", request("b", 7).getString("error"));
        // Request failures are reported for the cached project and also for the newly prepared
        // project 9.
        assertEquals("request_integrity_token_failed", request("b", 9).getString("error"));
    }
}
