package engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.debug.seed.BackgroundPublisher
import app.debug.seed.TargetSnapshotStore
import com.obledex.app.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The foreground side of target publication while MainActivity lives: the Dart side publishes
 * through its channel, and date or time-zone changes publish again. MainActivity.onDestroy
 * unregisters the receiver, clears the channel handler and cancels the scope.
 */
class BackgroundEngine(
    val activity: MainActivity,
    messenger: BinaryMessenger,
) {
    val scope: CoroutineScope = MainScope()

    // A new day or zone makes the stored target stale, so today's is published again.
    val receiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                scope.launch {
                    BackgroundPublisher.publishToday(
                        activity.applicationContext,
                        TargetSnapshotStore(activity.applicationContext),
                    )
                }
            }
        }

    val channel: MethodChannel =
        MethodChannel(messenger, "com.obledex.app/background_target_publication")

    init {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_DATE_CHANGED)
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        activity.registerReceiver(receiver, filter)
        // Only "publish" is handled; its arguments are stored as today's snapshot.
        channel.setMethodCallHandler { call, result ->
            if (call.method != "publish") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            try {
                TargetSnapshotStore(activity.applicationContext).saveSnapshot(call.arguments as? Map<*, *>)
                result.success(null)
            } catch (e: Exception) {
                result.error("target_publish_failed", e.message, null)
            }
        }
        BackgroundPublisher.backgroundEngine = this
    }
}
