/*
 * Routes Flutter method calls to Play Integrity, Health Connect, installation snapshots, device
 * diagnostics or a retention-notification store, depending on the channel id fixed at
 * construction. Quick calls reply inline, while Health Connect reads, writes and revocation are
 * launched as coroutines on the activity's lifecycle scope, and those coroutines reply. The
 * permission flow spans two calls: onMethodCall stores the Result in the activity's pendingResult
 * and launches the permission launcher, and onActivityResult later takes and clears it. State is
 * shared through MainActivity fields: the cached integrity provider and its project number,
 * pendingResult, the read and write permission sets, and the provider package name.
 */
package app.healthconnect;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.health.connect.client.HealthConnectClient;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.obledex.app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Serves one platform channel, picked by channelId, and also receives the permission-launcher
 * result through onActivityResult. Every branch replies exactly once: success, error, or
 * not-implemented via notImplemented() for unknown method names.
 */
public final class HealthChannelHandler implements MethodChannel.MethodCallHandler, ActivityResultCallback<Set<String>> {
    // Selects which platform channel this handler serves.
    public final int channelId;
    /**
     * Shared activity whose fields this handler reads and writes; the same object also runs the
     * coroutines and starts the settings activities.
     */
    public final MainActivity activity;

    public HealthChannelHandler(MainActivity activity, int id) {
        this.channelId = id;
        this.activity = activity;
    }

    /**
     * Inside the Health Connect and snapshot cases a matched name must return, because a break
     * leads to the shared notImplemented reply after the inner switch.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity mainActivity = this.activity;
        // Ids 0 to 3 each have their own case, and any other id falls to default, which serves the
        // retention-notification calls.
        switch (this.channelId) {
            case 0:
                if (!Objects.equals(call.method, "requestIntegrityToken")) {
                    result.notImplemented();
                    break;
                } else {
                    // Trimming makes a whitespace-only hash count as missing, e.g. "  " becomes
                    // empty and gets invalid_request_hash.
                    String requestHash = call.argument("requestHash");
                    if (requestHash != null) {
                        requestHash = StringsKt.trim(requestHash).toString();
                    }
                    if (requestHash != null && requestHash.length() != 0) {
                        // Any numeric type from the channel is truncated to long, so 0.5 becomes 0
                        // and is rejected, while 12.9 becomes 12.
                        Number number = call.argument("cloudProjectNumber");
                        Long cloudProjectNumber = number != null ? Long.valueOf(number.longValue()) : null;
                        if (cloudProjectNumber != null && cloudProjectNumber.longValue() > 0) {
                            StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider = mainActivity.integrityTokenProvider;
                            // The cached provider is reused only when it was prepared for this
                            // same project number; integrityProjectNumber holds the project number
                            // stored by CloudProjectTokenCallback. Any other number prepares a new
                            // provider, which then replaces the cache.
                            if (tokenProvider != null && Objects.equals(mainActivity.integrityProjectNumber, cloudProjectNumber)) {
                                MainActivity.fetchIntegrityVerdict(tokenProvider, requestHash, result);
                                break;
                            } else {
                                // With no matching cached provider, preparation runs
                                // asynchronously; this method returns at once and the reply comes
                                // from whichever listener fires.
                                StandardIntegrityManager integrityManager = IntegrityManagerFactory.createStandard(mainActivity.getApplicationContext());
                                // Preparation uses only the project number; the request hash is
                                // carried in the callback and used when the token is requested
                                // afterwards.
                                Task<StandardIntegrityManager.StandardIntegrityTokenProvider> task = integrityManager.prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest.builder().setCloudProjectNumber(cloudProjectNumber.longValue()).build());
                                CloudProjectTokenCallback tokenCallback = new CloudProjectTokenCallback(mainActivity, cloudProjectNumber, requestHash, result);
                                // Both listeners run on the main thread, so the cache fields
                                // written by CloudProjectTokenCallback are written on that thread.
                                Executor executor = TaskExecutors.MAIN_THREAD;
                                task.addOnSuccessListener(executor, tokenCallback::invoke);
                                // A failed preparation goes to IntegrityTokenCallback, which holds
                                // the same result, so the caller still gets an answer when there
                                // is no provider.
                                IntegrityTokenCallback failureCallback = new IntegrityTokenCallback(result, 1);
                                task.addOnFailureListener(executor, failureCallback);
                                break;
                            }
                        } else {
                            result.error("invalid_cloud_project_number", "cloudProjectNumber must be a positive integer.", null);
                        }
                    } else {
                        result.error("invalid_request_hash", "requestHash is required.", null);
                    }
                }
                break;
            // Health Connect calls are dispatched on the name's hash and then confirmed with
            // equals, since different strings can share a hash; a failed equals breaks out to
            // notImplemented.
            case 1:
                String method = call.method;
                if (method != null) {
                    switch (method.hashCode()) {
                        case -1521132002:
                            if (method.equals("revokePermissions")) {
                                // When Health Connect is not available, revocation replies true
                                // instead of the health_connect_unavailable error that the other
                                // data calls use.
                                if (!mainActivity.getHealthConnectStatus().equals("available")) {
                                    result.success(Boolean.TRUE);
                                    return;
                                } else {
                                    // The coroutine replies, not this method, and it runs in the
                                    // activity's lifecycle scope.
                                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> PermissionRevoker.INSTANCE.run(mainActivity, result, continuation));
                                    return;
                                }
                            } else {
                                break;
                            }
                        case -998860500:
                            if (!method.equals("seedDebugData")) {
                                break;
                            } else if (!mainActivity.getHealthConnectStatus().equals("available")) {
                                result.error("health_connect_unavailable", "Health Connect is not available on this device.", null);
                                return;
                            } else {
                                Integer days = call.argument("days");
                                Number windowStartNumber = call.argument("windowStart");
                                Long windowStart = windowStartNumber != null ? Long.valueOf(windowStartNumber.longValue()) : null;
                                Number windowEndNumber = call.argument("windowEnd");
                                Long windowEnd = windowEndNumber != null ? Long.valueOf(windowEndNumber.longValue()) : null;
                                Number versionNumber = call.argument("clientRecordVersion");
                                Long clientRecordVersion = versionNumber != null ? Long.valueOf(versionNumber.longValue()) : null;
                                List meals = call.argument("meals");
                                // days must be positive and meals non-empty, but windowStart,
                                // windowEnd and clientRecordVersion are only checked for presence;
                                // their order and sign are passed on unchecked.
                                if (days == null || days.intValue() <= 0 || windowStart == null || windowEnd == null || clientRecordVersion == null || meals == null || meals.isEmpty()) {
                                    result.error("invalid_arguments", "Health Connect debug seed requires days, windowStart, windowEnd, clientRecordVersion, and meals.", null);
                                    return;
                                } else {
                                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new SeedHealthDataAction(mainActivity, windowStart, windowEnd, days, result, clientRecordVersion, meals).run(continuation));
                                    return;
                                }
                            }
                        case -550301161:
                            if (!method.equals("getPermissionStatus")) {
                                break;
                            } else if (!mainActivity.getHealthConnectStatus().equals("available")) {
                                // Unavailability is reported here as the success value
                                // "unavailable", not as an error.
                                result.success("unavailable");
                                return;
                            } else {
                                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> CheckPermissionsCoroutineKt.checkPermissions(mainActivity, result, continuation));
                                return;
                            }
                        case -372024179:
                            if (method.equals("openSettings")) {
                                // The provider package is used both for the SDK status check and
                                // for the fallback that launches the provider app directly.
                                String providerPackage = mainActivity.healthDataPackage;
                                try {
                                    try {
                                        Context applicationContext = mainActivity.getApplicationContext();
                                        PackageManager packageManager = applicationContext.getPackageManager();
                                        Intent intent = new Intent(HealthConnectClient.getHealthConnectSettingsAction());
                                        // The first intent is kept only when the status check
                                        // returns SDK_AVAILABLE and some activity resolves it;
                                        // otherwise the second intent is used.
                                        if (HealthConnectClient.getSdkStatus(applicationContext, providerPackage) != HealthConnectClient.SDK_AVAILABLE || packageManager.resolveActivity(intent, 0) == null) {
                                            // Android 14 (UPSIDE_DOWN_CAKE) and later use the
                                            // platform's manage-health-data action; earlier
                                            // releases use the androidx action.
                                            intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? "android.health.connect.action.MANAGE_HEALTH_DATA" : "androidx.health.ACTION_MANAGE_HEALTH_DATA");
                                        }
                                        // Both the chosen settings intent and the fallback launch
                                        // intent get FLAG_ACTIVITY_NEW_TASK before being started.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mainActivity.startActivity(intent);
                                    } catch (Throwable unused) {
                                        // Fall back to launching the provider app itself.
                                        Intent launchIntentForPackage = mainActivity.getPackageManager().getLaunchIntentForPackage(providerPackage);
                                        // When the provider package has no launch intent, false is
                                        // replied and the method returns before the shared true
                                        // reply.
                                        if (launchIntentForPackage == null) {
                                            result.success(Boolean.FALSE);
                                            return;
                                        }
                                        launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mainActivity.startActivity(launchIntentForPackage);
                                    }
                                    // Reached after either the settings intent or the fallback
                                    // launch started; if the fallback itself throws an Exception,
                                    // the outer catch logs it and replies false.
                                    result.success(Boolean.TRUE);
                                } catch (Exception e) {
                                    Log.w(mainActivity.logTag, "Failed to open Health Connect settings", e);
                                    result.success(Boolean.FALSE);
                                }
                                return;
                            } else {
                                break;
                            }
                        case 343181260:
                            if (!method.equals("readRecords")) {
                                break;
                            } else if (!mainActivity.getHealthConnectStatus().equals("available")) {
                                result.error("health_connect_unavailable", "Health Connect is not available on this device.", null);
                                return;
                            } else {
                                Number startNumber = call.argument("startTime");
                                Long startTime = startNumber != null ? Long.valueOf(startNumber.longValue()) : null;
                                Number endNumber = call.argument("endTime");
                                Long endTime = endNumber != null ? Long.valueOf(endNumber.longValue()) : null;
                                Boolean includeWeightArg = call.argument("includeWeight");
                                // includeWeight and includeNutrition both default to true when
                                // absent, and nutritionSourceAppId may be null and is passed on as
                                // it is.
                                boolean includeWeight = includeWeightArg != null ? includeWeightArg.booleanValue() : true;
                                Boolean includeNutritionArg = call.argument("includeNutrition");
                                boolean includeNutrition = includeNutritionArg != null ? includeNutritionArg.booleanValue() : true;
                                String nutritionSourceAppId = call.argument("nutritionSourceAppId");
                                // Only the presence of the times is checked; a start after the end
                                // reaches the read task unchanged.
                                if (startTime == null || endTime == null) {
                                    result.error("invalid_arguments", "Health Connect read requires startTime and endTime.", null);
                                    return;
                                } else {
                                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> HealthRecordsReadTask.INSTANCE.run(mainActivity, result, includeWeight, includeNutrition, startTime, endTime, nutritionSourceAppId, continuation));
                                    return;
                                }
                            }
                        case 567447571:
                            if (!method.equals("listNutritionOrigins")) {
                                break;
                            } else if (!mainActivity.getHealthConnectStatus().equals("available")) {
                                result.error("health_connect_unavailable", "Health Connect is not available on this device.", null);
                                return;
                            } else {
                                Number startNumber = call.argument("startTime");
                                Long startTime = startNumber != null ? Long.valueOf(startNumber.longValue()) : null;
                                Number endNumber = call.argument("endTime");
                                Long endTime = endNumber != null ? Long.valueOf(endNumber.longValue()) : null;
                                // As with readRecords, only presence is checked, not that
                                // startTime precedes endTime.
                                if (startTime == null || endTime == null) {
                                    result.error("invalid_arguments", "Origin discovery requires startTime and endTime.", null);
                                    return;
                                } else {
                                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> DiscoverOriginsCoroutineKt.discoverOrigins(result, mainActivity, startTime, endTime, continuation));
                                    return;
                                }
                            }
                        case 1129480995:
                            if (!method.equals("getAvailabilityStatus")) {
                                break;
                            } else {
                                // No availability gate is needed here, because the reply is the
                                // status string itself, e.g. "available".
                                result.success(mainActivity.getHealthConnectStatus());
                                return;
                            }
                        case 1669188213:
                            if (method.equals("requestPermissions")) {
                                if (!mainActivity.getHealthConnectStatus().equals("available")) {
                                    result.error("health_connect_unavailable", "Health Connect is not available on this device.", null);
                                    return;
                                } else if (mainActivity.pendingResult != null) {
                                    result.error("health_connect_permission_request_pending", "A Health Connect permission request is already active.", null);
                                    return;
                                } else {
                                    Boolean includeWriteArg = call.argument("includeWrite");
                                    // includeWrite defaults to false, so the read permissions are
                                    // always requested and the write permissions only on request.
                                    boolean includeWrite = includeWriteArg != null ? includeWriteArg.booleanValue() : false;
                                    Set permissions = mainActivity.readPermissions;
                                    if (includeWrite) {
                                        // Kotlin's plus builds a new set, so
                                        // mainActivity.readPermissions itself is not changed.
                                        permissions = SetsKt.plus(permissions, mainActivity.writePermissions);
                                    }
                                    // pendingResult is set before the launch so that the
                                    // launcher's result finds it; if the launch throws, it is
                                    // cleared so that later requests are not refused as pending.
                                    mainActivity.pendingResult = result;
                                    try {
                                        mainActivity.permissionLauncher.launch(permissions);
                                        return;
                                    } catch (Exception e) {
                                        mainActivity.pendingResult = null;
                                        String message = e.getMessage();
                                        if (message == null) {
                                            message = "Unable to request Health Connect permissions.";
                                        }
                                        // The exception's simple class name is sent under
                                        // exceptionType in the error details.
                                        result.error("health_connect_permission_request_failed", message, MapsKt.mapOf(new Pair("exceptionType", e.getClass().getSimpleName())));
                                        return;
                                    }
                                }
                            } else {
                                break;
                            }
                    }
                }
                // Reached by a null name, an unknown name, or a hash match whose equals check
                // failed.
                result.notImplemented();
                break;
            case 2:
                // Snapshot calls go through dispatchCallback, each with its own error code for
                // failures.
                String snapshotMethod = call.method;
                if (snapshotMethod != null) {
                    switch (snapshotMethod.hashCode()) {
                        case -1824999508:
                            if (snapshotMethod.equals("recordSuccessfulUpload")) {
                                // stage and recordSuccessfulUpload share InstallationSnapshotTask,
                                // which is told apart by its last argument: 0 for stage, 1 for
                                // recordSuccessfulUpload.
                                InstallationSnapshotTask recordAction = new InstallationSnapshotTask(mainActivity, call, 1);
                                mainActivity.dispatchCallback(result, "snapshot_success_record_failed", recordAction);
                                return;
                            }
                            break;
                        case -1367724422:
                            if (snapshotMethod.equals("cancel")) {
                                SnapshotCancelAction cancelAction = new SnapshotCancelAction(mainActivity);
                                mainActivity.dispatchCallback(result, "snapshot_cancel_failed", cancelAction);
                                return;
                            }
                            break;
                        case 109757182:
                            if (snapshotMethod.equals("stage")) {
                                InstallationSnapshotTask stageAction = new InstallationSnapshotTask(mainActivity, call, 0);
                                mainActivity.dispatchCallback(result, "snapshot_stage_failed", stageAction);
                                return;
                            }
                            break;
                    }
                }
                result.notImplemented();
                break;
            case 3:
                if (!Objects.equals(call.method, "getDeviceDiagnostics")) {
                    result.notImplemented();
                    break;
                } else {
                    // The setting can be absent, in which case defaultInputMethod is sent as null.
                    String inputMethod = Settings.Secure.getString(mainActivity.getContentResolver(), "default_input_method");
                    if (inputMethod != null) {
                        // Keep only the package part of the input method id.
                        int slashIndex = StringsKt.indexOf(inputMethod, '/', 0, false);
                        // Without a slash the whole value is kept; with one, only the text before
                        // the first slash is kept, e.g. a/b/c becomes a.
                        if (slashIndex != -1) {
                            inputMethod = inputMethod.substring(0, slashIndex);
                        }
                    }
                    // schemaVersion is fixed at 1, and Kotlin's mapOf keeps the ten pairs in this
                    // insertion order.
                    Pair[] diagnostics = new Pair[10];
                    diagnostics[0] = new Pair("schemaVersion", 1);
                    diagnostics[1] = new Pair("manufacturer", Build.MANUFACTURER);
                    diagnostics[2] = new Pair("brand", Build.BRAND);
                    diagnostics[3] = new Pair("model", Build.MODEL);
                    diagnostics[4] = new Pair("device", Build.DEVICE);
                    diagnostics[5] = new Pair("product", Build.PRODUCT);
                    diagnostics[6] = new Pair("androidSdkInt", Build.VERSION.SDK_INT);
                    diagnostics[7] = new Pair("androidRelease", Build.VERSION.RELEASE);
                    diagnostics[8] = new Pair("androidBuildId", Build.ID);
                    diagnostics[9] = new Pair("defaultInputMethod", inputMethod);
                    result.success(MapsKt.mapOf(diagnostics));
                    // This break is required, because without it this case would fall through into
                    // default and could reply a second time.
                    break;
                }
            // Any channel id other than 0 to 3 serves two calls: stage stores the argument map in
            // SnapshotStore, and cancel clears the notification.
            default:
                String retentionMethod = call.method;
                if (Objects.equals(retentionMethod, "stage")) {
                    try {
                        Context applicationContext = mainActivity.getApplicationContext();
                        Object arguments = call.arguments;
                        // Null or non-map arguments throw here, and the catch below turns that
                        // into retention_notification_stage_failed with the message "arguments are
                        // required."
                        Map map = arguments instanceof Map ? (Map) arguments : null;
                        if (map == null) {
                            throw new IllegalArgumentException("arguments are required.");
                        }
                        SnapshotStore.updateRetentionState(applicationContext, map);
                        result.success(null);
                    } catch (Throwable throwable) {
                        result.error("retention_notification_stage_failed", throwable.getMessage(), null);
                    }
                } else {
                    if (Objects.equals(retentionMethod, "cancel")) {
                        SnapshotStore.clearRetentionNotification(mainActivity.getApplicationContext());
                        result.success(null);
                    } else {
                        result.notImplemented();
                    }
                }
                break;
        }
    }

    /**
     * Takes the pending Result and clears the field before replying, so a new requestPermissions
     * can start, and a result that arrives with nothing pending is dropped. The granted set is
     * sent as a list, and an empty set replies an empty list.
     */
    @Override
    public void onActivityResult(Set<String> grantedPermissions) {
        MainActivity mainActivity = this.activity;
        MethodChannel.Result pendingResult = mainActivity.pendingResult;
        mainActivity.pendingResult = null;
        if (pendingResult != null) {
            pendingResult.success(CollectionsKt.toList(grantedPermissions));
        }
    }
}
