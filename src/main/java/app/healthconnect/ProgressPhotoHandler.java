/*
 * Answers a single method-channel call, writeThumbnail. It reads sourcePath and targetPath from
 * the call's arguments and passes them to SnapshotStore.writeThumbnail; any other method gets
 * notImplemented.
 */
package app.healthconnect;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

/**
 * Serves com.obledex.app/progress_photos on the channel's background task queue: writeThumbnail
 * writes a downscaled PNG of sourcePath to targetPath.
 */
public final class ProgressPhotoHandler implements MethodChannel.MethodCallHandler {
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"writeThumbnail".equals(call.method)) {
            result.notImplemented();
            return;
        }
        try {
            // If sourcePath or targetPath is missing, new File throws a NullPointerException,
            // which the catch below reports like any other failure.
            String sourcePath = call.argument("sourcePath");
            String targetPath = call.argument("targetPath");
            SnapshotStore.writeThumbnail(new File(sourcePath), new File(targetPath));
            result.success(null);
        } catch (Throwable error) {
            // Any Throwable from the arguments or the write becomes a thumbnail_failed error
            // carrying its message, instead of escaping the handler.
            result.error("thumbnail_failed", error.getMessage(), null);
        }
    }
}
