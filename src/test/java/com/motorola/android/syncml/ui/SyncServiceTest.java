/*
 * Robolectric tests for SyncService. They start it with an intent that names a profile and mode,
 * feed result codes through its registered engine callback, and start it from a schedule alarm.
 * setUp seeds profile 1 with schedule_type 2, which the alarm test depends on. The checks cover
 * the CALLS recorded by the stub engine, whether the service stopped itself, and the alarms left
 * in AlarmManager.
 */
package com.motorola.android.syncml.ui;

import static com.motorola.android.syncml.ui.Host.idle;
import static com.motorola.android.syncml.ui.Host.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.motorola.android.syncml.interfaces.ISyncEngineCallback;
import com.motorola.android.syncml.interfaces.SyncEngineDefs.SyncDB;
import com.motorola.android.syncml.interfaces.SyncEngineService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    @Before
    public void setUp() {
        Host.start();
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Work", "serverurl", "http://a", "schedule_type", 2);
    }

    @Test
    public void serviceSyncRunsTheBundleProfileAndStopsWhenItEnds() throws Exception {
        // ProfileID 1 and SyncMode 205 should reach the engine as doSync 1 205 1.
        Intent intent = new Intent(Host.app, SyncService.class).putExtra("ProfileID", 1).putExtra("SyncMode", 205);
        SyncService service = Host.runSyncService(intent);
        assertEquals("doSync 1 205 1", SyncEngineService.CALLS.get(0));
        // The service stays alive while the sync runs. It stops itself only after the stub's
        // delayed end, SYNC_MILLIS later, reports 200.
        assertFalse(shadowOf(service).isStoppedBySelf());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SyncEngineService.SYNC_MILLIS));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceStopsOnFailureCodesOnly() throws Exception {
        // Neither 300 nor 911 stops the service, while 302 and 1000 do. In SyncMainTest, 911 still
        // brings the failed toast.
        for (int code : new int[] {302, 1000}) {
            // Each loop builds a fresh service that is only created, not given a start command, so
            // any stop comes from the callback codes alone.
            SyncService service = Robolectric.buildService(SyncService.class).create().get();
            ISyncEngineCallback engine = Host.callback(service);
            engine.onSyncResponse(1, 300, "");
            engine.onSyncResponse(1, 911, "");
            idle();
            assertFalse(shadowOf(service).isStoppedBySelf());
            engine.onSyncResponse(1, code, "500");
            idle();
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void scheduledStartForAChangedTypeOnlyRearms() {
        // The alarm claims ScheduleType 1 while the stored profile has 2, so the service should
        // only rearm and start no sync.
        Intent alarm = new Intent().putExtra("SyncSrc", "Schedule").putExtra("ProfileID", 1)
                .putExtra("ScheduleType", 1);
        Robolectric.buildService(SyncService.class, alarm).create().startCommand(0, 1);
        idle();

        List<ScheduledAlarm> alarms = shadowOf(Host.app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // A single alarm is left, set for the type 2 time from getTimeInterval and carrying
        // ScheduleType 2. The time matches because getTimeInterval gives a fixed 2:00 instant, not
        // an offset from now.
        assertEquals(SyncUtils.getTimeInterval(2), alarms.get(0).triggerAtTime);
        assertEquals(2, shadowOf(alarms.get(0).operation).getSavedIntent().getIntExtra("ScheduleType", 0));
        assertEquals(0, SyncEngineService.CALLS.size());
    }
}
