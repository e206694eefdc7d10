/*
 * Drives ScheduleService through broadcasts and checks what it schedules and starts.
 * startScheduleService sends a broadcast, confirms that the receiver started ScheduleService, then
 * runs it and joins its worker thread. Effects are read from the shadow AlarmManager, the services
 * the app started, and the engine's CALLS list. Alarm intents and data-change intents are then fed
 * to SyncService through Host.runSyncService, so the whole path from trigger to engine call is
 * covered.
 */
package com.motorola.android.syncml.ui;

import static com.motorola.android.syncml.ui.Host.idle;
import static com.motorola.android.syncml.ui.Host.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.provider.Calendar;

import com.motorola.android.syncml.interfaces.SyncEngineDefs.SyncDB;
import com.motorola.android.syncml.interfaces.SyncEngineService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * The name of the worker thread that ScheduleService starts; joining it waits for its
     * scheduling work.
     */
    private static final String THREAD = "ScheduleSync Service";
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        Host.start();
        alarms = shadowOf(Host.app.getSystemService(AlarmManager.class));
    }

    @Test
    public void bootArmsScheduledProfilesAndTheAlarmRearmsAndSyncs() throws Exception {
        // Profile 1 has schedule_type 1, profile 2 has none, and profile 3 has schedule_type 3. So
        // two alarms are expected, at the times SyncUtils gives for 1 and 3.
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Daily", "serverurl", "http://a", "schedule_type", 1);
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "None", "serverurl", "http://b");
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Monthly", "serverurl", "http://c", "schedule_type", 3);
        startScheduleService(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(Arrays.asList(SyncUtils.getTimeInterval(1), SyncUtils.getTimeInterval(3)), alarmTimes());
        ScheduledAlarm daily = null;
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The alarm for profile 1 is found by the ProfileID its PendingIntent carries, since
            // the order of the alarm list is not relied on.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("ProfileID", 0) == 1) {
                daily = alarm;
            }
        }
        // Cancelling first takes the alarm off the list, as happens when it fires. Running its
        // intent must then arm it again, bringing the count back to two.
        Host.app.getSystemService(AlarmManager.class).cancel(daily.operation);
        Intent fired = shadowOf(daily.operation).getSavedIntent();
        Host.runSyncService(fired);
        assertEquals(Arrays.asList("doSync 1 200 1"), SyncEngineService.CALLS);
        assertEquals(2, alarms.getScheduledAlarms().size());

        // A change of the profile table re-schedules.
        Host.update(SyncDB.Profiles.CONTENT_URI, "_id=2", "schedule_type", 2);
        idle();
        Host.join(THREAD);
        assertEquals(3, alarms.getScheduledAlarms().size());
    }

    @Test
    public void dataChangeSyncsAutoSyncProfilesWithAnEnabledSource() throws Exception {
        // Only profile 1 has both auto_sync and an enabled source, the calendar with ds_type 2.
        // Profile 2 has no enabled source and profile 3 lacks auto_sync, so only one observer is
        // registered.
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Auto", "serverurl", "http://a", "auto_sync", 1);
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Nothing on", "serverurl", "http://b", "auto_sync", 1);
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Manual", "serverurl", "http://c");
        Host.setDataSource(1, 2, "enable_sync", 1);
        Host.setDataSource(3, 1, "enable_sync", 1);
        startScheduleService(new Intent("com.motorola.android.syncml.SCHEDULE_SYNC"));
        assertEquals(Arrays.asList("registerDbObserver 1 content://calendar/events 2"), SyncEngineService.CALLS);
        // No profile has a schedule_type, so no alarm is set.
        assertEquals(0, alarms.getScheduledAlarms().size());

        // A new calendar event fires profile 1's observer, which starts SyncService with mode 202.
        // assertNull shows that exactly one start happens.
        insert(Calendar.Events.CONTENT_URI, "calendar_id", 1, "title", "Lunch");
        idle();
        Intent sync = Host.nextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals(1, sync.getIntExtra("ProfileID", 0));
        assertEquals(202, sync.getIntExtra("SyncMode", 0));
        assertNull(Host.nextStartedService());

        Host.runSyncService(sync);
        // Index 1, since CALLS still holds the registerDbObserver call at index 0.
        assertEquals("doSync 1 202 1", SyncEngineService.CALLS.get(1));
    }

    @Test
    public void airplaneModeOnCancelsEverySync() throws Exception {
        startScheduleService(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A false state leaves every sync running; only the true state below cancels.
        Host.app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        idle();
        assertEquals(0, SyncEngineService.CALLS.size());

        Host.app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        idle();
        assertEquals(Arrays.asList("cancelSync 0"), SyncEngineService.CALLS);
    }

    /** Sends the broadcast to the app's receiver and runs the ScheduleService that it starts. */
    private static void startScheduleService(Intent broadcast) throws InterruptedException {
        // Idling delivers the broadcast to the app's receiver, which must start ScheduleService;
        // the assertion below checks this.
        Host.app.sendBroadcast(broadcast);
        idle();
        Intent start = Host.nextStartedService();
        assertEquals(ScheduleService.class.getName(), start.getComponent().getClassName());
        ServiceController<ScheduleService> service =
                Robolectric.buildService(ScheduleService.class, start).create();
        // Lets work that create posted run before startCommand.
        idle();
        service.startCommand(0, 1);
        Host.join(THREAD);
        // Runs what the worker thread posted to the main looper before it ended.
        idle();
    }

    /**
     * Sorted so the comparison does not depend on the order the alarms were set.
     */
    private List<Long> alarmTimes() {
        List<Long> times = new ArrayList<Long>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        Collections.sort(times);
        return times;
    }
}
