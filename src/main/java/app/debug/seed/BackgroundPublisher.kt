/*
 * Publishes today's target snapshot from the background and returns whether that was done. If a
 * backgroundEngine is set, the work is handed to it through its channel, and the result is
 * whatever ContinuationCallback resumes the coroutine with. Otherwise a headless FlutterEngine
 * runs the Dart entrypoint and waits for Dart to call "publish" with a map. That map is saved on
 * the IO dispatcher and the engine is destroyed. publishJob works as a busy flag, so a call made
 * while another headless run is active returns false.
 */
package app.debug.seed

import android.content.Context
import engine.BackgroundEngine
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object BackgroundPublisher {
    /**
     * Non-null only while the headless path runs. It is cleared and completed in the innermost
     * finally, so it is reset even if engine teardown throws.
     */
    var publishJob: CompletableDeferred<Unit>? = null
    var backgroundEngine: BackgroundEngine? = null

    suspend fun publishToday(
        context: Context,
        targetSnapshotStore: TargetSnapshotStore,
    ): Boolean {
        // When an engine is registered, the busy check and the headless engine are both skipped.
        backgroundEngine?.let { engine ->
            return suspendCancellableCoroutine { continuation ->
                engine.channel.invokeMethod(
                    "publishTodayInBackground",
                    null,
                    ContinuationCallback(continuation),
                )
            }
        }
        if (publishJob != null) {
            return false
        }
        val job = CompletableDeferred<Unit>()
        publishJob = job
        val completion = CompletableDeferred<Map<String, Any?>>()
        var host: FlutterEngine? = null
        var channel: MethodChannel? = null
        try {
            host = FlutterEngine(context)
            channel = MethodChannel(
                host.dartExecutor.binaryMessenger,
                "com.obledex.app/background_target_publication",
            )
            // The handler is set before the entrypoint starts, so an early "publish" call is not
            // missed. Any other method gets notImplemented.
            channel.setMethodCallHandler { call, result ->
                if (call.method == "publish") {
                    @Suppress("UNCHECKED_CAST")
                    completion.complete(call.arguments as Map<String, Any?>)
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
            val loader = FlutterInjector.instance().flutterLoader()
            host.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(
                    loader.findAppBundlePath(),
                    "publishBackgroundTarget",
                ),
                null,
            )
            // Suspends until Dart sends "publish". If Dart never sends it, this waits until the
            // coroutine is cancelled, and the finally blocks still tear down.
            val snapshot = completion.await()
            withContext(Dispatchers.IO) {
                targetSnapshotStore.saveSnapshot(snapshot)
            }
            return true
        } finally {
            try {
                channel?.setMethodCallHandler(null)
                host?.destroy()
            } finally {
                publishJob = null
                job.complete(Unit)
            }
        }
    }
}
