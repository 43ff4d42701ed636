package com.obledex.app

import P0.y_2
import P0.z_2
import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import app.debug.seed.C_2
import app.debug.seed.F_2
import q3.k0_2
import q3.w_2
import w3.n_2

class TargetPublicationWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    /**
     * Publishes today's target when the repository says it should.
     */
    override suspend fun doWork(): Result {
        val repository = F_2(applicationContext)
        val shouldPublish = w_2.u(y3.d_2.f, o2.D_2(repository, null)) as Boolean
        // Nothing to publish counts as success.
        if (!shouldPublish) {
            return z_2()
        }
        return try {
            val published = w_2.u(n_2.a.h, C_2(this, repository, null)) as Boolean
            if (published) {
                z_2()
            } else {
                // An unsuccessful publish and a caught error both return the same result.
                y_2()
            }
        } catch (error: k0_2) {
            y_2()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w("TargetPublicationWorker", "Could not publish today's target", error)
            y_2()
        }
    }
}
