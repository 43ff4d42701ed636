// Stand-in for Flutter's Android embedding (the Flutter engine is not served), written for this project.
// Plain in-process plumbing: no engine, no byte encoding.
package io.flutter.plugin.common;

/** Marker: the stand-in passes MethodCall objects and replies through without encoding. */
public interface MethodCodec {
}
