package app.healthconnect

import com.obledex.app.InstallationSnapshotUploadScheduler
import com.obledex.app.MainActivity

/**
 * The snapshot channel's cancel action, run through MainActivity.dispatchCallback: drops the
 * staged snapshot and cancels its queued upload work.
 */
class SnapshotCancelAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        InstallationSnapshotUploadScheduler.cancel(activity.applicationContext)
    }
}
