// Stand-in for Flutter's Android embedding (the Flutter engine is not served), written for this project.
// Plain in-process plumbing: no engine, no byte encoding.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor;

    public FlutterEngine(Context context) {
        this.dartExecutor = new DartExecutor(this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void destroy() {
        dartExecutor.shutdown();
    }
}
