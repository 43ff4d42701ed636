/*
 * Checks that the activity started by the shared harness answers a diagnostics call with a success
 * object of ten fields, where the input-method field holds only the package part of the secure
 * setting written first.
 */
package com.obledex.app;

import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;

import testsupport.AppTestCase;

import static org.junit.Assert.assertEquals;

public class MainActivityStartTest extends AppTestCase {
    @Test
    public void startsAndAnswersDeviceDiagnostics() throws Exception {
        // The setting holds a component name, and the reply keeps only the part before the slash,
        // so "com.example.ime/.Service" comes back as "com.example.ime".
        Settings.Secure.putString(context.getContentResolver(), "default_input_method", "com.example.ime/.Service");

        JSONObject reply = call("com.obledex.app/device_diagnostics", "getDeviceDiagnostics", null);

        JSONObject diagnostics = reply.getJSONObject("success");
        assertEquals(10, diagnostics.length());
        assertEquals(1, diagnostics.getInt("schemaVersion"));
        assertEquals(35, diagnostics.getInt("androidSdkInt"));
        assertEquals("com.example.ime", diagnostics.getString("defaultInputMethod"));
    }
}
