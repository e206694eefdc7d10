/*
 * Robolectric tests that drive the SyncMain activity against the stub engine service and stub
 * SQLite provider. Each test seeds profile rows with Host.insert, launches the activity, opens row
 * 0's context menu and picks entries with choose. It then checks the list rows, the engine calls
 * recorded in SyncEngineService.CALLS, the notification count and the latest toast. The tests
 * assume the first profile inserted gets _id 1, which the provider's AUTOINCREMENT key gives only
 * on a fresh database.
 */
package com.motorola.android.syncml.ui;

import static com.motorola.android.syncml.ui.Host.choose;
import static com.motorola.android.syncml.ui.Host.contextMenu;
import static com.motorola.android.syncml.ui.Host.idle;
import static com.motorola.android.syncml.ui.Host.insert;
import static com.motorola.android.syncml.ui.Host.items;
import static com.motorola.android.syncml.ui.Host.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.motorola.android.syncml.interfaces.ISyncEngineCallback;
import com.motorola.android.syncml.interfaces.SyncEngineDefs.SyncDB;
import com.motorola.android.syncml.interfaces.SyncEngineService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SyncMainTest {
    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void listsProfilesOfSyncTypeZeroAndReloadsOnChange() {
        // With no profiles yet, the list shows its empty view.
        SyncMain main = Host.launchMain();
        assertEquals(View.VISIBLE, main.findViewById(android.R.id.empty).getVisibility());

        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Work", "serverurl", "http://a/sync");
        // This profile has sync_type 1, so it must stay out of the list; idle() lets the
        // provider's change notification reach the list before the rows are read.
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Hidden", "serverurl", "http://b", "sync_type", 1);
        idle();

        // A row reads as the profile name and server URL joined by one space, and only the
        // sync_type 0 profile is listed.
        assertEquals(Arrays.asList("Work http://a/sync"), rows(main.getListView()));
    }

    @Test
    public void startSyncRunsAndReportsToTheUser() {
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Work", "serverurl", "http://a/sync");
        SyncMain main = Host.launchMain();

        // Start does not sync at once: it opens a second dialog that asks for the mode.
        AlertDialog modes = choose(contextMenu(main, 0), "Start");
        assertEquals(Arrays.asList("Normal", "Backup", "Restore"), items(modes));
        choose(modes, "Backup");

        // The stub records "doSync profileId syncMode forceFlag", so Backup runs profile 1 in mode
        // 203 with force flag 1; Normal gives 200, as the next test shows.
        assertEquals(Arrays.asList("doSync 1 203 1"), SyncEngineService.CALLS);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The stub reports 300 as soon as a sync starts, and the activity shows one notification
        // while the sync runs.
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Work sync started", ShadowToast.getTextOfLatestToast());

        // Advancing the main looper by SYNC_MILLIS runs the stub's delayed end, which reports 200;
        // that clears the notification and brings the success toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SyncEngineService.SYNC_MILLIS));
        assertEquals(0, shadowOf(nm).size());
        assertEquals("Work sync succeeded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncingProfileOffersOnlyCancelAndLog() {
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Work", "serverurl", "http://a/sync");
        SyncMain main = Host.launchMain();
        // An idle profile offers these four actions in this order.
        assertEquals(Arrays.asList("Delete", "Edit", "Start", "Sync log"), items(contextMenu(main, 0)));
        choose(choose(contextMenu(main, 0), "Start"), "Normal");

        // Once profile 1 is running, the menu narrows to Cancel sync and Sync log.
        assertEquals(Arrays.asList("Cancel sync", "Sync log"), items(contextMenu(main, 0)));
        choose(contextMenu(main, 0), "Cancel sync");

        // The stub ends the running sync with code 10001, which the activity reports with the same
        // failed toast as other failure codes.
        assertEquals(Arrays.asList("doSync 1 200 1", "cancelSync 1"), SyncEngineService.CALLS);
        assertEquals("Work sync failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void airplaneModeOffersNoStartAndStartsNoSync() {
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Work", "serverurl", "http://a/sync");
        // Airplane mode is switched on before launch, so the activity starts with it set.
        Settings.System.putInt(Host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        SyncMain main = Host.launchMain();

        assertEquals(Arrays.asList("Delete", "Edit", "Sync log"), items(contextMenu(main, 0)));
        // Calling startSync directly on a new SyncEngineWrapper must still reach no engine, so
        // CALLS stays empty after idle().
        new SyncEngineWrapper(main, null).startSync(1, null, 200, 1, 1);
        idle();
        assertEquals(0, SyncEngineService.CALLS.size());
    }

    @Test
    public void engineFailureCodesShowTheFailedToast() throws Exception {
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Work", "serverurl", "http://a/sync");
        SyncMain main = Host.launchMain();
        // Host.callback gives the callback the activity registered, so the test can push result
        // codes without running a sync.
        ISyncEngineCallback engine = Host.callback(main);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // Each pass starts with 300 to raise the notification, then sends a failure code, so each
        // of 302, 1000 and 911 must clear it and show the failed toast.
        for (int code : new int[] {302, 1000, 911}) {
            engine.onSyncResponse(1, 300, "");
            idle();
            assertEquals(1, shadowOf(nm).size());
            engine.onSyncResponse(1, code, "500");
            idle();
            assertEquals(0, shadowOf(nm).size());
            assertEquals("Work sync failed", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void deleteAsksFirst() {
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Work", "serverurl", "http://a/sync");
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Home", "serverurl", "http://b/sync");
        SyncMain main = Host.launchMain();

        // Delete first asks for confirmation: the negative button keeps both rows.
        choose(contextMenu(main, 0), "Delete").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, rows(main.getListView()).size());

        // The positive button removes row 0, the Work profile, and leaves only Home.
        choose(contextMenu(main, 0), "Delete").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Home http://b/sync"), rows(main.getListView()));
    }

    @Test
    public void syncLogTellsTheLastResult() {
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Work", "serverurl", "http://a/sync");
        // The two data-source config rows that the provider's insert trigger made for profile 1
        // (ds_type 1 and 2) get these sourceUrl values, which are matched against local_uri in
        // ds_log below.
        Host.setDataSource(1, 1, "sourceUrl", "content://contacts/people");
        Host.setDataSource(1, 2, "sourceUrl", "content://calendar/calendars/3");
        SyncMain main = Host.launchMain();
        // The sync log row that the trigger created still has result 0, which the dialog shows as
        // Never synced.
        assertEquals("Never synced", log(main));

        long start = 1700000000000L;
        long end = start + 60000;
        // A null selection updates every sync_log row, but only profile 1's row exists; the run is
        // given as 60000 ms long.
        Host.update(SyncDB.SyncLog.CONTENT_URI, null, "result", 200, "start_timestamp", start, "end_timestamp", end);
        // The contacts row's counts appear as "added to the phone" and "deleted from the server";
        // the calendar row's count is worded in events.
        insert(SyncDB.SyncDSLog.CONTENT_URI, "profileid", 1, "local_uri", "content://contacts/people",
                "added_to_client", 3, "deleted_from_server", 4);
        insert(SyncDB.SyncDSLog.CONTENT_URI, "profileid", 1, "local_uri", "content://calendar/calendars/3",
                "updated_on_client", 5);
        String text = log(main);
        // The text opens with the result line, then Started and Ended in Date.toString form, then
        // Details with the contacts lines.
        assertTrue(text, text.startsWith("sync succeeded\nStarted: " + new Date(start) + "\nEnded: "
                + new Date(end) + "\nDetails:\n3 contacts added to the phone\n"));
        assertTrue(text, text.contains("\n4 contacts deleted from the server\n"));
        assertTrue(text, text.contains("\n5 events updated on the phone\n"));

        // Code 407 gives the credentials message with the code appended, 1000 the connection
        // message, and 10001 (the stub's cancel code) the cancelled message.
        Host.update(SyncDB.SyncLog.CONTENT_URI, null, "result", 407);
        assertEquals("sync failed\nInvalid user name or password. Error code: 407", log(main));
        Host.update(SyncDB.SyncLog.CONTENT_URI, null, "result", 1000);
        assertEquals("sync failed\nHTTP connection failed", log(main));
        Host.update(SyncDB.SyncLog.CONTENT_URI, null, "result", 10001);
        assertEquals("sync failed\nCancelled by the user", log(main));
    }

    /**
     * Opens the Sync log entry of row 0 and reads the dialog's message through its Robolectric
     * shadow.
     */
    private static String log(SyncMain main) {
        return shadowOf(choose(contextMenu(main, 0), "Sync log")).getMessage().toString();
    }
}
