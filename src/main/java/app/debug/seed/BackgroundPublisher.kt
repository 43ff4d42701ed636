package app.debug.seed

import android.content.Context
import engine.BackgroundEngine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object BackgroundPublisher {
    var publishJob: CompletableDeferred<Unit>? = null
    var backgroundEngine: BackgroundEngine? = null

    suspend fun publishToday(
        context: Context,
        targetSnapshotStore: TargetSnapshotStore,
    ): Boolean {
        // With an engine present the work is delegated to it, and its callback supplies the
        // result.
        backgroundEngine?.let { engine ->
            return suspendCancellableCoroutine { continuation ->
                engine.channel.a(
                    "publishTodayInBackground",
                    null,
                    ContinuationCallback(continuation),
                )
            }
        }
        // Only one publish runs at a time; a second call while one is active returns false.
        if (publishJob != null) {
            return false
        }
        val job = CompletableDeferred<Unit>()
        publishJob = job
        val completion = CompletableDeferred<Map<String, Any?>>()
        var host: w2.c_2? = null
        var channel: G2.p? = null
        try {
            host = w2.c_2(context)
            channel = G2.p(
                host.c.h,
                "com.obledex.app/background_target_publication",
            )
            // The handler fills completion, which the await below waits on.
            channel.b(F2.c_2(15, completion))
            val loader = F2.a_2.y().e as A2.e_2
            host.c.a(
                x2.a_2(
                    loader.e.b,
                    "publishBackgroundTarget",
                ),
                null,
            )
            @Suppress("UNCHECKED_CAST")
            val snapshot = completion.await()
            withContext(Dispatchers.IO) {
                targetSnapshotStore.saveSnapshot(snapshot)
            }
            return true
        } finally {
            // The nested finally clears publishJob and completes job even if unregistering or
            // tearing down the host throws.
            try {
                channel?.b(null)
                host?.a()
            } finally {
                publishJob = null
                job.complete(Unit)
            }
        }
    }
}
