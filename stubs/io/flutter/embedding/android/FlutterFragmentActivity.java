// Stand-in for Flutter's Android embedding (the Flutter engine is not served), written for this project.
// Plain in-process plumbing: no engine, no byte encoding.
package io.flutter.embedding.android;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterEngine != null) {
            flutterEngine.destroy();
        }
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Open for the app's activity: set up channels on the fresh engine. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
