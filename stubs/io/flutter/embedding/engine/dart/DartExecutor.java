// Stand-in for Flutter's Android embedding (the Flutter engine is not served), written for this project.
// Plain in-process plumbing: no engine, no byte encoding.
package io.flutter.embedding.engine.dart;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Runs a Java Consumer registered under the entrypoint's function name in place of Dart code, and
 * passes MethodCall objects and replies between handler maps in this process. The real
 * DartExecutor runs Dart in the engine and encodes every message to bytes.
 */
public class DartExecutor implements BinaryMessenger {

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String functionName;

        public DartEntrypoint(String pathToBundle, String functionName) {
            this.pathToBundle = pathToBundle;
            this.functionName = functionName;
        }
    }

    /** What "Dart" runs for each entrypoint name; the host registers these. */
    private static final Map<String, Consumer<FlutterEngine>> ENTRYPOINTS = new ConcurrentHashMap<>();

    public static void registerEntrypoint(String functionName, Consumer<FlutterEngine> body) {
        ENTRYPOINTS.put(functionName, body);
    }

    public static void clearEntrypoints() {
        ENTRYPOINTS.clear();
    }

    private static final class QueueImpl implements TaskQueue {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
    }

    private static final class PlatformBinding {
        final MethodChannel.MethodCallHandler handler;
        final QueueImpl queue;

        PlatformBinding(MethodChannel.MethodCallHandler handler, QueueImpl queue) {
            this.handler = handler;
            this.queue = queue;
        }
    }

    private static final MethodChannel.Result IGNORE = new MethodChannel.Result() {
        @Override public void success(Object result) { }
        @Override public void error(String errorCode, String errorMessage, Object errorDetails) { }
        @Override public void notImplemented() { }
    };

    private final FlutterEngine engine;
    private final Map<String, PlatformBinding> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private final List<QueueImpl> queues = new CopyOnWriteArrayList<>();

    public DartExecutor(FlutterEngine engine) {
        this.engine = engine;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /**
     * Unlike the real executor, this ignores pathToBundle and dartEntrypointArgs, and it throws
     * when no body is registered under the name.
     */
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint, List<String> dartEntrypointArgs) {
        Consumer<FlutterEngine> body = ENTRYPOINTS.get(dartEntrypoint.functionName);
        if (body == null) {
            throw new IllegalStateException("No Dart entrypoint registered as " + dartEntrypoint.functionName);
        }
        body.accept(engine);
    }

    @Override
    public TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options) {
        QueueImpl queue = new QueueImpl();
        queues.add(queue);
        return queue;
    }

    @Override
    public void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue queue) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            platformHandlers.put(channel, new PlatformBinding(handler, (QueueImpl) queue));
        }
    }

    @Override
    public void sendToDart(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.Result result = reply != null ? reply : IGNORE;
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(call, result);
    }

    @Override
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    @Override
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.Result result = reply != null ? reply : IGNORE;
        PlatformBinding binding = platformHandlers.get(channel);
        if (binding == null) {
            result.notImplemented();
            return;
        }
        MethodCall call = new MethodCall(method, arguments);
        Runnable delivery = () -> {
            try {
                binding.handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                // Like the engine: a throwing handler answers with an error instead of crashing.
                result.error("error", e.getMessage(), null);
            }
        };
        // With no queue the handler runs on the caller's thread, whereas the real engine delivers
        // on the platform main thread.
        if (binding.queue == null) {
            delivery.run();
        } else {
            binding.queue.executor.execute(delivery);
        }
    }

    /** Clears every handler and stops the task-queue threads (called by FlutterEngine.destroy()). */
    public void shutdown() {
        platformHandlers.clear();
        dartHandlers.clear();
        for (QueueImpl queue : queues) {
            queue.executor.shutdown();
        }
        queues.clear();
    }
}
