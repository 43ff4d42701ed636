package app.healthconnect;

import S2.A_2;
import S2.x_2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.lifecycle.O_2;

import com.obledex.app.MainActivity;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Serves one platform channel, picked by channelId, and also receives the permission-launcher
 * result through a(Object). Every branch replies exactly once: success, error, or not-implemented
 * via c() for unknown method names.
 */
public final class HealthChannelHandler implements H2.n_2, f.b_2 {
    // Selects which platform channel this handler serves.
    public final int channelId;
    public final MainActivity activity;

    public HealthChannelHandler(MainActivity activity, int id) {
        this.channelId = id;
        this.activity = activity;
    }

    /**
     * Argument lookups cast directly, so a value of the wrong type throws here rather than
     * producing an error reply.
     */
    @Override
    public void onMethodCall(H2.m_2 call, H2.o_2 result) {
        int i = this.channelId;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = MainActivity.noFlags;
                if (!Objects.equals(call.a, "requestIntegrityToken")) {
                    ((G2.m_2) result).c();
                    break;
                } else {
                    mainActivity.getClass();
                    String requestHash = (String) call.a("requestHash");
                    if (requestHash != null) {
                        requestHash = p3.h_2.L0(requestHash).toString();
                    }
                    // A missing or empty requestHash is rejected before the project number is
                    // looked at.
                    if (requestHash != null && requestHash.length() != 0) {
                        Number number = (Number) call.a("cloudProjectNumber");
                        Long cloudProjectNumber = number != null ? Long.valueOf(number.longValue()) : null;
                        // Zero and negative project numbers are rejected, as is a missing one.
                        if (cloudProjectNumber != null && cloudProjectNumber.longValue() > 0) {
                            D1.l_2 tokenProvider = mainActivity.healthClient;
                            // The cached provider is reused only when it was prepared for this
                            // same project number; lastSyncMs holds the project number stored by
                            // CloudProjectTokenCallback. Any other number prepares a new provider,
                            // which then replaces the cache.
                            if (tokenProvider != null && Objects.equals(mainActivity.lastSyncMs, cloudProjectNumber)) {
                                MainActivity.checkVerdictOptOut(tokenProvider, requestHash, (G2.m_2) result);
                                break;
                            } else {
                                D1.c_2 integrityManager = D1.b_2.a(mainActivity.getApplicationContext());
                                long projectNumber = cloudProjectNumber.longValue();
                                // Bit flags of the request fields that have been set; both are always set here.
                                byte setFields = (byte) ((byte) (0 | 2) | 1);
                                if (setFields == 3) {
                                    y1.j_2 task = integrityManager.a(new D1.o_2(projectNumber));
                                    G2.m_2 methodResult = (G2.m_2) result;
                                    // On success CloudProjectTokenCallback caches the provider and
                                    // replies; on failure IntegrityTokenCallback replies, so this
                                    // branch returns without replying itself.
                                    CloudProjectTokenCallback tokenCallback = new CloudProjectTokenCallback(mainActivity, cloudProjectNumber, requestHash, methodResult);
                                    C3.b_2 successListener = new C3.b_2(tokenCallback, 15);
                                    a1.a_2 executor = y1.g_2.a;
                                    task.b(executor, successListener);
                                    IntegrityTokenCallback failureCallback = new IntegrityTokenCallback(methodResult, 1);
                                    y1.h_2 failureListener = new y1.h_2((Executor) executor, (y1.c_2) failureCallback);
                                    task.b.f(failureListener);
                                    task.i();
                                    break;
                                } else {
                                    StringBuilder sb = new StringBuilder();
                                    if ((setFields & 1) == 0) {
                                        sb.append(" cloudProjectNumber");
                                    }
                                    if ((setFields & 2) == 0) {
                                        sb.append(" webViewRequestMode");
                                    }
                                    throw new IllegalStateException("Missing required properties:".concat(sb.toString()));
                                }
                            }
                        } else {
                            ((G2.m_2) result).a("invalid_cloud_project_number", "cloudProjectNumber must be a positive integer.", null);
                        }
                    } else {
                        ((G2.m_2) result).a("invalid_request_hash", "requestHash is required.", null);
                    }
                }
                break;
            case 1:
                int i3 = MainActivity.noFlags;
                String method = call.a;
                if (method != null) {
                    // The hashCode switch only narrows the choice, and each case still confirms
                    // with equals. A name that matches no case falls through to the
                    // not-implemented reply below.
                    switch (method.hashCode()) {
                        case -1521132002:
                            if (method.equals("revokePermissions")) {
                                // When Health Connect is not available, revoking reports true
                                // rather than an error.
                                if (!mainActivity.getHealthConnectStatus().equals("available")) {
                                    ((G2.m_2) result).b(Boolean.TRUE);
                                    return;
                                } else {
                                    // The coroutine owns result and replies when it finishes, so
                                    // nothing is sent here.
                                    r3.v.l(O_2.e(mainActivity), null, null, new PermissionRevoker(mainActivity, (G2.m_2) result, null), 3);
                                    return;
                                }
                            } else {
                                break;
                            }
                        case -998860500:
                            if (!method.equals("seedDebugData")) {
                                break;
                            } else if (!mainActivity.getHealthConnectStatus().equals("available")) {
                                ((G2.m_2) result).a("health_connect_unavailable", "Health Connect is not available on this device.", null);
                                return;
                            } else {
                                Integer days = (Integer) call.a("days");
                                Number windowStartNumber = (Number) call.a("windowStart");
                                Long windowStart = windowStartNumber != null ? Long.valueOf(windowStartNumber.longValue()) : null;
                                Number windowEndNumber = (Number) call.a("windowEnd");
                                Long windowEnd = windowEndNumber != null ? Long.valueOf(windowEndNumber.longValue()) : null;
                                Number versionNumber = (Number) call.a("clientRecordVersion");
                                Long clientRecordVersion = versionNumber != null ? Long.valueOf(versionNumber.longValue()) : null;
                                List meals = (List) call.a("meals");
                                // All seed arguments are required: days must be positive and meals
                                // must be non-empty; the window bounds are only checked for
                                // presence.
                                if (days == null || days.intValue() <= 0 || windowStart == null || windowEnd == null || clientRecordVersion == null || meals == null || meals.isEmpty()) {
                                    ((G2.m_2) result).a("invalid_arguments", "Health Connect debug seed requires days, windowStart, windowEnd, clientRecordVersion, and meals.", null);
                                    return;
                                } else {
                                    r3.v.l(O_2.e(mainActivity), null, null, new SeedHealthDataAction(mainActivity, windowStart, windowEnd, days, (G2.m_2) result, clientRecordVersion, meals, null), 3);
                                    return;
                                }
                            }
                        case -550301161:
                            if (!method.equals("getPermissionStatus")) {
                                break;
                            } else if (!mainActivity.getHealthConnectStatus().equals("available")) {
                                ((G2.m_2) result).b("unavailable");
                                return;
                            } else {
                                r3.v.l(O_2.e(mainActivity), null, null, new CheckPermissionsCoroutine(mainActivity, (G2.m_2) result, null), 3);
                                return;
                            }
                        case -372024179:
                            if (method.equals("openSettings")) {
                                // Tries the first settings intent, then the second one, and
                                // finally the provider app's launch intent. It replies false only
                                // when no launch intent exists or starting an activity throws.
                                String providerPackage = mainActivity.healthAppPackage;
                                try {
                                    try {
                                        B.b_2 companion = B.c_2.a_3;
                                        Context applicationContext2 = mainActivity.getApplicationContext();
                                        companion.getClass();
                                        PackageManager packageManager = applicationContext2.getPackageManager();
                                        Intent intent = new Intent(B.b_2.c);
                                        // The first intent is kept only when the status check
                                        // returns 3 and some activity resolves it; otherwise the
                                        // second intent is used.
                                        if (B.b_2.b(applicationContext2, providerPackage) != 3 || packageManager.resolveActivity(intent, 0) == null) {
                                            intent = new Intent(B.b_2.b);
                                        }
                                        // 268435456 is FLAG_ACTIVITY_NEW_TASK (0x10000000).
                                        intent.addFlags(268435456);
                                        mainActivity.startActivity(intent);
                                    } catch (Throwable unused) {
                                        // Fall back to launching the provider app itself.
                                        Intent launchIntentForPackage = mainActivity.getPackageManager().getLaunchIntentForPackage(providerPackage);
                                        if (launchIntentForPackage == null) {
                                            ((G2.m_2) result).b(Boolean.FALSE);
                                            return;
                                        }
                                        launchIntentForPackage.addFlags(268435456);
                                        mainActivity.startActivity(launchIntentForPackage);
                                    }
                                    ((G2.m_2) result).b(Boolean.TRUE);
                                } catch (Exception e) {
                                    Log.w(mainActivity.logTag, "Failed to open Health Connect settings", e);
                                    ((G2.m_2) result).b(Boolean.FALSE);
                                }
                                return;
                            } else {
                                break;
                            }
                        case 343181260:
                            if (!method.equals("readRecords")) {
                                break;
                            } else if (!mainActivity.getHealthConnectStatus().equals("available")) {
                                ((G2.m_2) result).a("health_connect_unavailable", "Health Connect is not available on this device.", null);
                                return;
                            } else {
                                Number startNumber = (Number) call.a("startTime");
                                Long startTime = startNumber != null ? Long.valueOf(startNumber.longValue()) : null;
                                Number endNumber = (Number) call.a("endTime");
                                Long endTime = endNumber != null ? Long.valueOf(endNumber.longValue()) : null;
                                Boolean includeWeightArg = (Boolean) call.a("includeWeight");
                                // includeWeight and includeNutrition default to true when omitted;
                                // nutritionSourceAppId may stay null.
                                boolean includeWeight = includeWeightArg != null ? includeWeightArg.booleanValue() : true;
                                Boolean includeNutritionArg = (Boolean) call.a("includeNutrition");
                                boolean includeNutrition = includeNutritionArg != null ? includeNutritionArg.booleanValue() : true;
                                String nutritionSourceAppId = (String) call.a("nutritionSourceAppId");
                                if (startTime == null || endTime == null) {
                                    ((G2.m_2) result).a("invalid_arguments", "Health Connect read requires startTime and endTime.", null);
                                    return;
                                } else {
                                    r3.v.l(O_2.e(mainActivity), null, null, new HealthRecordsReadTask((G2.m_2) result, mainActivity, includeWeight, includeNutrition, startTime, endTime, nutritionSourceAppId, null), 3);
                                    return;
                                }
                            }
                        case 567447571:
                            if (!method.equals("listNutritionOrigins")) {
                                break;
                            } else if (!mainActivity.getHealthConnectStatus().equals("available")) {
                                ((G2.m_2) result).a("health_connect_unavailable", "Health Connect is not available on this device.", null);
                                return;
                            } else {
                                Number startNumber = (Number) call.a("startTime");
                                Long startTime = startNumber != null ? Long.valueOf(startNumber.longValue()) : null;
                                Number endNumber = (Number) call.a("endTime");
                                Long endTime = endNumber != null ? Long.valueOf(endNumber.longValue()) : null;
                                if (startTime == null || endTime == null) {
                                    ((G2.m_2) result).a("invalid_arguments", "Origin discovery requires startTime and endTime.", null);
                                    return;
                                } else {
                                    r3.v.l(O_2.e(mainActivity), null, null, new DiscoverOriginsCoroutine((G2.m_2) result, mainActivity, startTime, endTime, null), 3);
                                    return;
                                }
                            }
                        case 1129480995:
                            if (!method.equals("getAvailabilityStatus")) {
                                break;
                            } else {
                                ((G2.m_2) result).b(mainActivity.getHealthConnectStatus());
                                return;
                            }
                        case 1669188213:
                            if (method.equals("requestPermissions")) {
                                if (!mainActivity.getHealthConnectStatus().equals("available")) {
                                    ((G2.m_2) result).a("health_connect_unavailable", "Health Connect is not available on this device.", null);
                                    return;
                                } else if (mainActivity.verifier != null) {
                                    ((G2.m_2) result).a("health_connect_permission_request_pending", "A Health Connect permission request is already active.", null);
                                    return;
                                } else {
                                    Boolean includeWriteArg = (Boolean) call.a("includeWrite");
                                    boolean includeWrite = includeWriteArg != null ? includeWriteArg.booleanValue() : false;
                                    Set permissions = mainActivity.readPermissions;
                                    if (includeWrite) {
                                        // Write permissions are added to the read set only when
                                        // includeWrite is true; it defaults to false.
                                        permissions = A_2.T(permissions, mainActivity.writePermissions);
                                    }
                                    // Set before launching so the launcher callback can find it,
                                    // even if it fires straight away.
                                    mainActivity.verifier = (G2.m_2) result;
                                    try {
                                        mainActivity.permissionLauncher.d0(permissions);
                                        return;
                                    } catch (Exception e) {
                                        // Cleared on launch failure so that later requests are not
                                        // blocked as pending.
                                        mainActivity.verifier = null;
                                        String message = e.getMessage();
                                        if (message == null) {
                                            message = "Unable to request Health Connect permissions.";
                                        }
                                        ((G2.m_2) result).a("health_connect_permission_request_failed", message, x_2.p0(new R2.e_2("exceptionType", e.getClass().getSimpleName())));
                                        return;
                                    }
                                }
                            } else {
                                break;
                            }
                    }
                }
                ((G2.m_2) result).c();
                break;
            case 2:
                int i4 = MainActivity.noFlags;
                // Snapshot calls go through runSnapshotCall, each with its own error code for
                // failures.
                String snapshotMethod = call.a;
                if (snapshotMethod != null) {
                    switch (snapshotMethod.hashCode()) {
                        case -1824999508:
                            if (snapshotMethod.equals("recordSuccessfulUpload")) {
                                SnapshotCallAction recordAction = new SnapshotCallAction(mainActivity, call, 1);
                                mainActivity.runSnapshotCall((G2.m_2) result, "snapshot_success_record_failed", recordAction);
                                return;
                            }
                            break;
                        case -1367724422:
                            if (snapshotMethod.equals("cancel")) {
                                B0.e_2 cancelAction = new B0.e_2(mainActivity, 5);
                                mainActivity.runSnapshotCall((G2.m_2) result, "snapshot_cancel_failed", cancelAction);
                                return;
                            }
                            break;
                        case 109757182:
                            if (snapshotMethod.equals("stage")) {
                                SnapshotCallAction stageAction = new SnapshotCallAction(mainActivity, call, 0);
                                mainActivity.runSnapshotCall((G2.m_2) result, "snapshot_stage_failed", stageAction);
                                return;
                            }
                            break;
                    }
                }
                ((G2.m_2) result).c();
                break;
            case 3:
                int i5 = MainActivity.noFlags;
                if (!Objects.equals(call.a, "getDeviceDiagnostics")) {
                    ((G2.m_2) result).c();
                    break;
                } else {
                    // The setting may be null, and then null is reported as is. An id such as
                    // "com.example.ime/.Service" is reduced to "com.example.ime".
                    String inputMethod = Settings.Secure.getString(mainActivity.getContentResolver(), "default_input_method");
                    if (inputMethod != null) {
                        // Keep only the package part of the input method id.
                        int slashIndex = p3.h_2.D0(inputMethod, '/', 0, 6);
                        if (slashIndex != -1) {
                            inputMethod = inputMethod.substring(0, slashIndex);
                        }
                    }
                    // Ten fixed entries. schemaVersion is 1 and should change if the entry set
                    // changes.
                    R2.e_2[] diagnostics = new R2.e_2[10];
                    diagnostics[0] = new R2.e_2("schemaVersion", 1);
                    String MANUFACTURER = Build.MANUFACTURER;
                    diagnostics[1] = new R2.e_2("manufacturer", MANUFACTURER);
                    String BRAND = Build.BRAND;
                    diagnostics[2] = new R2.e_2("brand", BRAND);
                    String MODEL = Build.MODEL;
                    diagnostics[3] = new R2.e_2("model", MODEL);
                    String DEVICE = Build.DEVICE;
                    diagnostics[4] = new R2.e_2("device", DEVICE);
                    String PRODUCT = Build.PRODUCT;
                    diagnostics[5] = new R2.e_2("product", PRODUCT);
                    diagnostics[6] = new R2.e_2("androidSdkInt", Integer.valueOf(Build.VERSION.SDK_INT));
                    String RELEASE = Build.VERSION.RELEASE;
                    diagnostics[7] = new R2.e_2("androidRelease", RELEASE);
                    String ID = Build.ID;
                    diagnostics[8] = new R2.e_2("androidBuildId", ID);
                    diagnostics[9] = new R2.e_2("defaultInputMethod", inputMethod);
                    Map diagnosticsMap = x_2.q0(diagnostics);
                    ((G2.m_2) result).b(diagnosticsMap);
                    break;
                }
            // Any channelId other than 0 to 3 serves the retention-notification methods.
            default:
                int i6 = MainActivity.noFlags;
                String retentionMethod = call.a;
                if (Objects.equals(retentionMethod, "stage")) {
                    try {
                        Context applicationContext3 = mainActivity.getApplicationContext();
                        Object arguments = call.b;
                        // Arguments that are not a Map are rejected, and so are missing arguments.
                        Map map = arguments instanceof Map ? (Map) arguments : null;
                        if (map == null) {
                            throw new IllegalArgumentException("arguments are required.");
                        }
                        SnapshotStore.enqueueRetentionCheck(applicationContext3, map);
                        ((G2.m_2) result).b(null);
                    } catch (Throwable throwable) {
                        String message2 = throwable.getMessage();
                        ((G2.m_2) result).a("retention_notification_stage_failed", message2, null);
                    }
                } else {
                    if (Objects.equals(retentionMethod, "cancel")) {
                        Context applicationContext4 = mainActivity.getApplicationContext();
                        SnapshotStore.clearRetentionState(applicationContext4);
                        ((G2.m_2) result).b(null);
                    } else {
                        ((G2.m_2) result).c();
                    }
                }
                break;
        }
    }

    /**
     * Launcher callback with the granted permission set.
     */
    @Override
    public void a(Object o) {
        Set grantedPermissions = (Set) o;
        int i = MainActivity.noFlags;
        MainActivity mainActivity = this.activity;
        G2.m_2 pendingResult = mainActivity.verifier;
        // Cleared before replying so a new request can start. If no request is pending, the grants
        // are dropped.
        mainActivity.verifier = null;
        if (pendingResult != null) {
            pendingResult.b(S2.l_2.K0(grantedPermissions));
        }
    }
}
