// Stand-in for Flutter's Android embedding (the Flutter engine is not served), written for this project.
// Plain in-process plumbing: no engine, no byte encoding.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
