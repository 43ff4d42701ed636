// Stand-in for Flutter's Android embedding (the Flutter engine is not served), written for this project.
// Plain in-process plumbing: no engine, no byte encoding.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Handle to a background queue; calls to a channel bound to one run there, one at a time. */
    interface TaskQueue {
    }

    class TaskQueueOptions {
        public TaskQueueOptions() {
        }
    }

    TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options);

    // ---- stand-in plumbing (platform side) ----

    /** Registers (or with a null handler clears) the platform handler of channel; queue may be null. */
    void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue queue);

    /** Platform to Dart: reaches the Dart-side handler of channel, else reply.notImplemented(). reply may be null. */
    void sendToDart(String channel, MethodCall call, MethodChannel.Result reply);

    // ---- stand-in plumbing (plays the Dart side, for the host's entrypoints and tests) ----

    /** Registers (or with a null handler clears) the Dart-side handler of channel. */
    void setDartHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * Dart to platform: delivers to the platform handler of channel, on the calling thread when it has
     * no task queue, else on that queue's thread; with no handler, reply.notImplemented(). reply may be null.
     */
    void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply);
}
