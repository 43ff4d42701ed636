/*
 * Drives the retention-notification channel as the Dart side would. A stage call writes a state
 * file under the files directory and may schedule tagged WorkManager checks. The tests then run
 * the due checks and inspect three things: notification id 7000, the pending work and the state
 * JSON. The checks compare stored times against the real clock, while WorkManager schedules by
 * Robolectric's clock. For that reason hoursAgo uses System time, and runDueChecks polls until no
 * tagged check is running or overdue. cancelPosted clears an earlier notification so that a later
 * null assertion shows nothing new was posted.
 */
package com.obledex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

import testsupport.AppTestCase;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class RetentionNotificationTest extends AppTestCase {
    private static final String CHANNEL = "com.obledex.app/retention_notifications";
    /**
     * Tag carried by the retention checks; runDueChecks and pendingChecks filter on it.
     */
    private static final String TAG = "obledex-retention-notification";
    /**
     * One hour in milliseconds, so hoursAgo(25) is 90,000,000 ms before now.
     */
    private static final long HOUR = 3_600_000L;

    @Test
    public void stageRunsTheCheckThatPostsTheReminder() throws Exception {
        // Stage replies with a null success value. Onboarding finished 25 hours ago with no log is
        // past the one-day mark, so the check posts at once.
        assertEquals(JSONObject.NULL, stage(true, false, hoursAgo(25), null).get("success"));
        runDueChecks();

        Notification posted = notifications().getNotification(7000);
        assertNotNull(posted);
        assertEquals(context.getString(R.string.retention_notification_title), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(context.getString(R.string.retention_notification_text), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notification, posted.getSmallIcon().getResId());
        assertNotNull(manager().getNotificationChannel(posted.getChannelId()));
        // Tapping the reminder opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // This flag in the state file is what stops a second no-log reminder later.
        assertTrue(state().getBoolean("first_no_log_reminder_sent"));
    }

    @Test
    public void cancelDeletesStateWorkAndNotification() throws Exception {
        stage(true, false, hoursAgo(25), null);
        runDueChecks();
        // With a log an hour old, staging leaves one check pending, so cancel has a notification,
        // pending work and a state file to remove.
        stage(true, false, hoursAgo(25), hoursAgo(1));
        runDueChecks();
        assertNotNull(notifications().getNotification(7000));
        assertEquals(1, pendingChecks().size());

        assertEquals(JSONObject.NULL, call(CHANNEL, "cancel", null).get("success"));

        assertNull(notifications().getNotification(7000));
        assertTrue(pendingChecks().isEmpty());
        assertFalse(stateFile().exists());
    }

    @Test
    public void nonMapArgumentsFailAndOtherMethodsAreNotImplemented() throws Exception {
        // Null and a list both give the same error code, and neither writes a state file.
        assertEquals("retention_notification_stage_failed", call(CHANNEL, "stage", null).getString("error"));
        assertEquals("retention_notification_stage_failed", call(CHANNEL, "stage", List.of(1, 2)).getString("error"));
        assertFalse(stateFile().exists());
        // An unknown method such as snooze gets the not-implemented reply, not an error.
        assertTrue(call(CHANNEL, "snooze", null).getBoolean("notImplemented"));
    }

    @Test
    public void nothingIsPostedOrScheduledWhenOnboardingIsIncompleteOrSuppressedOrUndated() throws Exception {
        // Each stage blocks the reminder for one reason: onboarding not complete, suppression for
        // Health Connect, or no completion time. None of them leaves a check scheduled.
        stage(false, false, hoursAgo(30), hoursAgo(30));
        runDueChecks();
        stage(true, true, hoursAgo(30), hoursAgo(30));
        runDueChecks();
        stage(true, false, null, null);
        runDueChecks();

        assertNull(notifications().getNotification(7000));
        assertTrue(pendingChecks().isEmpty());
    }

    @Test
    public void noLogReminderIsDueOnceADayAfterOnboarding() throws Exception {
        // At 23 hours the reminder is one hour short of due, so one check waits about an hour
        // ahead.
        stage(true, false, hoursAgo(23), null);
        runDueChecks();
        assertNull(notifications().getNotification(7000));
        assertDueInHours(1);

        stage(true, false, hoursAgo(25), null);
        runDueChecks();
        assertNotNull(notifications().getNotification(7000));

        // firstNoLogReminderSent carries over restaging, so no second no-log reminder.
        cancelPosted();
        stage(true, false, hoursAgo(26), null);
        runDueChecks();
        assertNull(notifications().getNotification(7000));
        assertTrue(state().getBoolean("first_no_log_reminder_sent"));
        // The no-log reminder is already sent and there is still no log, so nothing further is
        // scheduled.
        assertTrue(pendingChecks().isEmpty());
    }

    @Test
    public void logReminderIsDueOnceADayAfterEachNewerLog() throws Exception {
        // A log 23 hours old is one hour short of the day mark after that log.
        long log = hoursAgo(23);
        stage(true, false, hoursAgo(50), log);
        runDueChecks();
        assertNull(notifications().getNotification(7000));
        assertDueInHours(1);

        log = hoursAgo(25);
        stage(true, false, hoursAgo(50), log);
        runDueChecks();
        assertNotNull(notifications().getNotification(7000));
        long lastSent = state().getLong("last_sent_at_millis");

        // The same latest log keeps lastSentAtMillis: no second reminder.
        cancelPosted();
        stage(true, false, hoursAgo(50), log);
        runDueChecks();
        assertNull(notifications().getNotification(7000));
        assertEquals(lastSent, state().getLong("last_sent_at_millis"));

        // A newer log clears it, and a day after that log the reminder goes out again.
        stage(true, false, hoursAgo(50), log + HOUR / 2);
        // Staging alone drops last_sent_at_millis, before any check runs. The new log is 24.5
        // hours old, so the next run posts.
        assertFalse(state().has("last_sent_at_millis"));
        runDueChecks();
        assertNotNull(notifications().getNotification(7000));
        assertTrue(state().has("last_sent_at_millis"));
    }

    /**
     * Absent times are put into the map as null values, which the undated case relies on.
     */
    private JSONObject stage(boolean onboardingComplete, boolean suppress, Long completedAt, Long latestLog) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("onboardingComplete", onboardingComplete);
        arguments.put("suppressForHealthConnect", suppress);
        arguments.put("onboardingCompletedAtMillis", completedAt);
        arguments.put("latestMeaningfulLogAtMillis", latestLog);
        return call(CHANNEL, "stage", arguments);
    }

    /** The worker reads the real clock (app code isn't instrumented). */
    private static long hoursAgo(long hours) {
        return System.currentTimeMillis() - hours * HOUR;
    }

    /** Idles until no retention check runs or is due (WorkManager's clock is Robolectric's). */
    private void runDueChecks() throws Exception {
        // Tries up to 1,000 times with a 10 ms sleep, about ten seconds of real time, because the
        // checks may finish off the main looper.
        for (int waited = 0; waited < 10_000; waited += 10) {
            shadowOf(getMainLooper()).idle();
            boolean busy = false;
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag(TAG).get()) {
                // && binds tighter than ||, so a running check is always busy, but an enqueued one
                // is busy only when its due time has reached Robolectric's clock. Work scheduled
                // for later therefore ends the loop.
                busy |= info.getState() == WorkInfo.State.RUNNING || info.getState() == WorkInfo.State.ENQUEUED
                        && info.getNextScheduleTimeMillis() <= ShadowSystem.currentTimeMillis();
            }
            if (!busy) {
                return;
            }
            Thread.sleep(10);
        }
        // Reached only if checks stayed busy through every pass.
        fail("retention check did not finish");
    }

    private List<WorkInfo> pendingChecks() throws Exception {
        // Only ENQUEUED work counts, so finished or cancelled checks are ignored.
        return WorkManager.getInstance(context).getWorkInfos(WorkQuery.Builder.fromTags(List.of(TAG))
                .addStates(List.of(WorkInfo.State.ENQUEUED)).build()).get();
    }

    private void assertDueInHours(long hours) throws Exception {
        List<WorkInfo> pending = pendingChecks();
        assertEquals(1, pending.size());
        // The gap is measured against Robolectric's clock with a one-minute tolerance. For
        // example, assertDueInHours(1) accepts 3,600,000 ms plus or minus 60,000.
        long dueIn = pending.get(0).getNextScheduleTimeMillis() - ShadowSystem.currentTimeMillis();
        assertEquals(hours * HOUR, dueIn, 60_000L);
    }

    private NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    private void cancelPosted() {
        // Removes id 7000 so a later null check proves the next run did not post again.
        manager().cancel(7000);
    }

    private File stateFile() {
        // State lives at files/retention_notification/state.json; cancel is expected to delete it.
        return new File(new File(context.getFilesDir(), "retention_notification"), "state.json");
    }

    private JSONObject state() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(stateFile().toPath()), StandardCharsets.UTF_8));
    }
}
