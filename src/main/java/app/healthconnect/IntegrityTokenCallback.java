/*
 * Reports the outcome of a Google Play services Task to a Flutter MethodChannel result, with the
 * operation code choosing the reply.
 */
package app.healthconnect;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import io.flutter.plugin.common.MethodChannel;

public final class IntegrityTokenCallback implements OnCompleteListener, OnFailureListener {
    // Selects how the task outcome is reported back to Flutter.
    public final int operation;
    public final MethodChannel.Result result;

    public IntegrityTokenCallback(MethodChannel.Result result, int operation) {
        this.operation = operation;
        this.result = result;
    }

    @Override
    public void onComplete(Task task) {
        switch (this.operation) {
            case 3: {
                // Operation 3 answers with whether the task succeeded as a Boolean; every other
                // code replies null on completion.
                if (task.isSuccessful()) {
                    result.success(Boolean.TRUE);
                } else {
                    result.success(Boolean.FALSE);
                }
                return;
            }
            default:
                this.result.success(null);
                return;
        }
    }

    @Override
    public void onFailure(Exception e) {
        switch (this.operation) {
            // Each failure reports the exception message under an error code picked by the
            // operation, with no details object.
            case 0:
                result.error("request_integrity_token_failed", e.getMessage(), null);
                return;
            case 1:
                result.error("prepare_integrity_token_failed", e.getMessage(), null);
                return;
            default:
                result.error("TASK_FAILURE", e.getMessage(), null);
                return;
        }
    }
}
