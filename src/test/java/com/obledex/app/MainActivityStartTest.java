package com.obledex.app;

import android.content.Context;
import android.provider.Settings;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import dartside.DartSideExample;

import io.flutter.plugin.common.BinaryMessenger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void startsAndAnswersDeviceDiagnostics() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), "default_input_method", "com.example.ime/.Service");
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();

        JSONObject reply = DartSideExample.send(messenger, "com.obledex.app/device_diagnostics", "getDeviceDiagnostics", null);

        JSONObject diagnostics = reply.getJSONObject("success");
        assertEquals(10, diagnostics.length());
        assertEquals(1, diagnostics.getInt("schemaVersion"));
        assertEquals(35, diagnostics.getInt("androidSdkInt"));
        assertEquals("com.example.ime", diagnostics.getString("defaultInputMethod"));
    }
}
