/*
 * Sends the server alert broadcast as the engine would, then checks how the app routes it. The
 * paths are: nothing for an unknown server, straight to SyncService when no confirm is needed, the
 * SANSyncActivity dialog when alert_confirm is set, and for the local profile 1, a calendar check
 * that may open SigninAlert or LocalSyncSetting. In setUp, both profiles get a contacts source and
 * an enabled calendar source with anchor 55, so a reset of the anchor to 0 shows when the stored
 * calendar changed. The engine's doSanSync entry, with session 42, the data source types and their
 * modes, is read from CALLS.
 */
package com.motorola.android.syncml.ui;

import static com.motorola.android.syncml.ui.Host.idle;
import static com.motorola.android.syncml.ui.Host.insert;
import static com.motorola.android.syncml.ui.Host.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.Spinner;

import com.motorola.android.syncml.interfaces.SyncEngineDefs.SyncDB;
import com.motorola.android.syncml.interfaces.SyncEngineService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServerAlertTest {
    private static final String LOCAL = "http://sync.example/local";
    private static final String OFFICE = "http://sync.example/office";
    /**
     * The calendar DS config row of the local profile.
     */
    private static final String DS_CALENDAR = "profileid=1 and ds_type=2";

    @Before
    public void setUp() {
        Host.start();
        // Profile 1 is the local calendar profile.
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Local", "serverurl", LOCAL);
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Office", "serverurl", OFFICE);
        for (int profile = 1; profile <= 2; profile++) {
            Host.setDataSource(profile, 1, "targetUrl", "./contacts");
            // sourceUrl is left unset here and reads back as an empty string, as ",55" shows
            // below.
            Host.setDataSource(profile, 2, "targetUrl", "./calendar", "enable_sync", 1, "last_anchor", 55);
        }
    }

    @Test
    public void confirmedAlertRunsTheEngineSanSync() throws Exception {
        // With alert_confirm set, the alert opens SANSyncActivity instead of starting the sync.
        confirm(2);
        alert(OFFICE, "./contacts", 206, "./calendar", 207);
        AlertDialog ask = ask();
        assertEquals("The server asks to sync Office. Sync now?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        runSyncService();
        // Both named sources are synced: contacts, ds_type 1, with mode 206, and calendar, ds_type
        // 2, with mode 207, under session 42.
        assertEquals("doSanSync 2 42 [1, 2] [206, 207] 1", SyncEngineService.CALLS.get(0));
    }

    @Test
    public void unknownServerOrCancelStartsNothing() {
        // A server URL that matches no profile leads to no activity and no service.
        alert("http://sync.example/unknown", "./contacts", 206);
        assertNull(shadowOf(Host.app).getNextStartedActivity());
        assertNull(Host.nextStartedService());

        confirm(2);
        alert(OFFICE, "./contacts", 206);
        // Cancel only finishes the dialog, so nothing is started.
        ask().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(Host.app).getNextStartedActivity());
        assertNull(Host.nextStartedService());
    }

    @Test
    public void unconfirmedAlertSyncsOnlyTheSourcesItNames() throws Exception {
        // Without alert_confirm the sync starts at once. Only ./calendar was named, so only
        // ds_type 2 is passed, with its mode.
        alert(OFFICE, "./calendar", 207);
        runSyncService();
        assertEquals("doSanSync 2 42 [2] [207] 1", SyncEngineService.CALLS.get(0));
    }

    @Test
    public void localProfileWithoutCalendarGetsTheFirstGoogleCalendar() throws Exception {
        // Calendars get ids 1, 2, 3. Shared, with access level 200, is passed over, and Personal,
        // id 2, is the first one taken.
        Host.addGoogleAccount("me@gmail.com", "Shared:200", "Personal:700", "Team:700");
        alert(LOCAL, "./calendar", 206);
        // The newly stored calendar resets the anchor from 55 to 0.
        assertEquals("content://calendar/calendars/2,0", read(SyncDB.ProfileDSConfig.CONTENT_URI,
                "sourceUrl,last_anchor", DS_CALENDAR));
        runSyncService();
        assertEquals("doSanSync 1 42 [2] [206] 1", SyncEngineService.CALLS.get(0));
    }

    @Test
    public void localProfileWithoutGoogleAccountAsksToSignIn() {
        alert(LOCAL, "./calendar", 206);
        Intent signin = shadowOf(Host.app).getNextStartedActivity();
        assertEquals(SigninAlert.class.getName(), signin.getComponent().getClassName());
        assertNull(Host.nextStartedService());
        // With no account, the row is left untouched and no sync starts.
        assertEquals(",55", read(SyncDB.ProfileDSConfig.CONTENT_URI, "sourceUrl,last_anchor", DS_CALENDAR));

        SigninAlert screen = Robolectric.buildActivity(SigninAlert.class, signin).setup().get();
        screen.findViewById(R.id.alert_ok).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void localProfileWithCalendarStoredOrSyncOffGoesStraightToTheService() {
        // A stored calendar skips the calendar lookup.
        Host.setDataSource(1, 2, "sourceUrl", "content://calendar/calendars/7");
        alert(LOCAL, "./calendar", 206);
        assertEquals(SyncService.class.getName(), Host.nextStartedService().getComponent().getClassName());

        // With sync off, even a null calendar goes straight to the service, and the row stays as
        // it was, "null" being read's form of null.
        Host.setDataSource(1, 2, "sourceUrl", null, "enable_sync", 0);
        alert(LOCAL, "./calendar", 206);
        assertEquals(SyncService.class.getName(), Host.nextStartedService().getComponent().getClassName());
        assertEquals("null,55", read(SyncDB.ProfileDSConfig.CONTENT_URI, "sourceUrl,last_anchor", DS_CALENDAR));
    }

    @Test
    public void confirmedLocalAlertLetsTheUserChooseTheCalendar() {
        Host.addGoogleAccount("me@gmail.com", "Personal:700", "Team:700");
        Host.setDataSource(1, 2, "sourceUrl", "content://calendar/calendars/2");
        confirm(1);
        alert(LOCAL, "./calendar", 206);
        // OK on profile 1 opens LocalSyncSetting rather than starting the service.
        ask().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent intent = shadowOf(Host.app).getNextStartedActivity();
        LocalSyncSetting setting = Robolectric.buildActivity(LocalSyncSetting.class, intent).setup().get();
        idle();
        Spinner calendars = setting.findViewById(R.id.calendarOption);
        assertEquals(2, calendars.getCount());
        // The stored calendars/2 is Team, at position 1.
        assertEquals(1, calendars.getSelectedItemPosition());
        calendars.setSelection(0);
        idle();
        shadowOf(setting).clickMenuItem(Menu.FIRST);

        // Switching to Personal, id 1, stores its URI and resets the anchor to 0.
        assertEquals("content://calendar/calendars/1,0", read(SyncDB.ProfileDSConfig.CONTENT_URI,
                "sourceUrl,last_anchor", DS_CALENDAR));
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        Intent sync = Host.nextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        // SyncSrc and ProfileID travel unchanged from the alert through the dialog and
        // LocalSyncSetting to SyncService.
        assertEquals("SAN", sync.getStringExtra("SyncSrc"));
        assertEquals(1, sync.getIntExtra("ProfileID", 0));
    }

    @Test
    public void localSyncSettingResetsTheAnchorOnlyForAnotherCalendar() {
        Host.addGoogleAccount("me@gmail.com", "Personal:700", "Team:700", "Club:700");
        Host.setDataSource(1, 2, "sourceUrl", "content://calendar/calendars/2");
        Intent intent = new Intent().putExtra("SyncSrc", "SAN").putExtra("ProfileID", 1);

        LocalSyncSetting setting = Robolectric.buildActivity(LocalSyncSetting.class, intent).setup().get();
        idle();
        // The user opens the list and keeps the stored calendar.
        ((Spinner) setting.findViewById(R.id.calendarOption)).performClick();
        idle();
        shadowOf(setting).clickMenuItem(Menu.FIRST);
        // Keeping the stored calendar keeps anchor 55.
        assertEquals("content://calendar/calendars/2,55", read(SyncDB.ProfileDSConfig.CONTENT_URI,
                "sourceUrl,last_anchor", DS_CALENDAR));

        setting = Robolectric.buildActivity(LocalSyncSetting.class, intent).setup().get();
        idle();
        ((Spinner) setting.findViewById(R.id.calendarOption)).setSelection(0);
        idle();
        // Menu.FIRST + 1 cancels, so the other calendar picked above is not saved.
        shadowOf(setting).clickMenuItem(Menu.FIRST + 1);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).getResultCode());
        assertEquals("content://calendar/calendars/2,55", read(SyncDB.ProfileDSConfig.CONTENT_URI,
                "sourceUrl,last_anchor", DS_CALENDAR));
    }

    private static void confirm(int profileId) {
        // Makes the next alert for this profile go through the confirm dialog.
        Host.update(SyncDB.Profiles.CONTENT_URI, "_id=" + profileId, "alert_confirm", 1);
    }

    /** The server alert as the engine broadcasts it: target URL and mode pairs. */
    private static void alert(String server, Object... targetsAndModes) {
        // Takes target URL and mode pairs. Each target must be a String and each mode an Integer,
        // or the casts throw ClassCastException.
        HashMap<String, Integer> modes = new HashMap<String, Integer>();
        for (int i = 0; i < targetsAndModes.length; i += 2) {
            modes.put((String) targetsAndModes[i], (Integer) targetsAndModes[i + 1]);
        }
        Host.app.sendBroadcast(new Intent("com.motorola.android.syncml.interfaces.SERVER_ALERT")
                .putExtra("serverID", server).putExtra("alert_session_id", "42")
                .putExtra("modesHashMap", modes));
        // Idling delivers the broadcast, so its effects can be checked right after this returns.
        idle();
    }

    private static AlertDialog ask() {
        Intent intent = shadowOf(Host.app).getNextStartedActivity();
        // Creating SANSyncActivity from the intent the receiver started shows its dialog, which is
        // then read back as the latest one.
        Robolectric.buildActivity(SANSyncActivity.class, intent).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void runSyncService() throws InterruptedException {
        Intent intent = Host.nextStartedService();
        // Fails at once if the alert's path started some other service.
        assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
        Host.runSyncService(intent);
    }
}
