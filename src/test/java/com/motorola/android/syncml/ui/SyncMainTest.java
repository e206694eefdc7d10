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
import android.view.View;

import com.motorola.android.syncml.interfaces.SyncEngineDefs.SyncDB;
import com.motorola.android.syncml.interfaces.SyncEngineService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SyncMainTest {
    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void listsProfilesOfSyncTypeZeroAndReloadsOnChange() {
        SyncMain main = Host.launchMain();
        assertEquals(View.VISIBLE, main.findViewById(android.R.id.empty).getVisibility());

        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Work", "serverurl", "http://a/sync");
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Hidden", "serverurl", "http://b", "sync_type", 1);
        idle();

        assertEquals(Arrays.asList("Work http://a/sync"), rows(main.getListView()));
    }

    @Test
    public void startSyncRunsAndReportsToTheUser() {
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Work", "serverurl", "http://a/sync");
        SyncMain main = Host.launchMain();

        AlertDialog modes = choose(contextMenu(main, 0), "Start");
        assertEquals(Arrays.asList("Normal", "Backup", "Restore"), items(modes));
        choose(modes, "Backup");

        assertEquals(Arrays.asList("doSync 1 203 1"), SyncEngineService.CALLS);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Work sync started", ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SyncEngineService.SYNC_MILLIS));
        assertEquals(0, shadowOf(nm).size());
        assertEquals("Work sync succeeded", ShadowToast.getTextOfLatestToast());
    }
}
