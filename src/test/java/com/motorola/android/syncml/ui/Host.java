/*
 * Gives the tests the environment that an installed engine and calendar app would provide, plus
 * small helpers for driving the UI. start must run first. It sets the shared app field, puts
 * SyncDbProvider under both the profile and calendar authorities, and routes engine binds to one
 * SyncEngineService, whose static CALLS list records what the app asked of it. Other helpers read
 * or write the provider tables through app's resolver, pump the main looper, and wait on work that
 * the app hands to other threads.
 */
package com.motorola.android.syncml.ui;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Calendar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.android.syncml.interfaces.ISyncEngineCallback;
import com.motorola.android.syncml.interfaces.SyncDbProvider;
import com.motorola.android.syncml.interfaces.SyncEngineDefs.SyncDB;
import com.motorola.android.syncml.interfaces.SyncEngineService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part, as Android does it with the engine and calendar apps installed. */
final class Host {
    /**
     * The action of the engine bind intent. It is matched when binding, and nextStartedService
     * skips intents carrying it.
     */
    private static final String LAUNCH = "com.motorola.android.syncml.interfaces.SyncEngineService.LAUNCH";
    /**
     * Null until start runs, and every helper below uses it, so start must come first in each
     * test.
     */
    static Application app;

    static void start() {
        app = RuntimeEnvironment.getApplication();
        // The same provider class serves the calendar authority as well, so calendar and event
        // rows that the tests insert land in SyncDbProvider.
        Robolectric.setupContentProvider(SyncDbProvider.class, SyncDB.Profiles.CONTENT_URI.getAuthority());
        Robolectric.setupContentProvider(SyncDbProvider.class, "calendar");
        SyncEngineService engine = Robolectric.setupService(SyncEngineService.class);
        // As on Android, unbinding does not call onServiceDisconnected; only a dead engine does.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Any bind with the LAUNCH action gets the binder that this one engine returned from
        // onBind(null), so every app part talks to the same engine.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(LAUNCH),
                new ComponentName(app, SyncEngineService.class), engine.onBind(null));
        // CALLS is static and outlives a test, so it is emptied here to let each test count calls
        // from zero.
        SyncEngineService.CALLS.clear();
    }

    /** A Google account with its calendars, as "name:access_level" each. */
    static void addGoogleAccount(String account, String... calendars) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        for (String calendar : calendars) {
            // Each entry needs a colon. "Team:700" gives displayName Team and access_level 700. An
            // entry without a colon throws ArrayIndexOutOfBoundsException. Rows get _id values in
            // insert order, which the tests use as calendar ids.
            String[] nameAndLevel = calendar.split(":");
            insert(Calendar.Calendars.CONTENT_URI, "_sync_account", account, "displayName",
                    nameAndLevel[0], "access_level", nameAndLevel[1]);
        }
    }

    /** The engine callback that an app part registers. */
    static ISyncEngineCallback callback(Object owner) throws ReflectiveOperationException {
        // getDeclaredField searches only the owner's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField("mCallback");
        field.setAccessible(true);
        return (ISyncEngineCallback) field.get(owner);
    }

    /** The next service the app started; the engine binds are passed over. */
    static Intent nextStartedService() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && LAUNCH.equals(intent.getAction()));
        return intent;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work handed to other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of about 10 ms, roughly five seconds, without failing; the
        // caller's assertions then catch a condition that never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // One more idle runs whatever the other thread posted to the main looper just before the
        // condition turned true.
        idle();
    }

    static SyncMain launchMain() {
        SyncMain main = Robolectric.buildActivity(SyncMain.class).setup().get();
        idle();
        return main;
    }

    /** What the list rows show: "name url" each. */
    static List<String> rows(ListView list) {
        // Idling first lets the list lay out its rows. Only laid-out child views are read, not
        // every adapter item.
        idle();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    /** Long-presses a row of the profile list and returns the context menu that opens. */
    static AlertDialog contextMenu(SyncMain main, int position) {
        ListView list = main.getListView();
        // With the ShadowAlertDialog lookup below, the context menu is read back as an AlertDialog
        // whose list items are MenuItems.
        list.showContextMenuForChild(list.getChildAt(position));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> items(AlertDialog menu) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Picks a menu item by its title and returns the dialog that this opens, if any. */
    static AlertDialog choose(AlertDialog menu, String title) {
        int index = items(menu).indexOf(title);
        if (index < 0) {
            // The error lists the titles that were offered, so a renamed item shows up at once.
            throw new AssertionError(title + " not in " + items(menu));
        }
        shadowOf(menu).clickOnItem(index);
        idle();
        // Returns whatever dialog was shown most recently, which callers treat as the one the item
        // opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static ContentValues values(Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Takes column and value pairs. Every non-null value is stored as its String form, so 3
        // becomes "3", and null stays null. An odd-length array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            values.put((String) columnsAndValues[i], value == null ? null : String.valueOf(value));
        }
        return values;
    }

    /** Waits for the threads of that name that the app started. */
    static void join(String threadName) throws InterruptedException {
        // Waits up to five seconds for each live thread with that name. If no such thread exists,
        // it returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(threadName)) {
                thread.join(5000);
            }
        }
    }

    static void update(Uri table, String where, Object... columnsAndValues) {
        // The where clause has no arguments, so callers write the values inline, for example
        // "_id=2".
        app.getContentResolver().update(table, values(columnsAndValues), where, null);
    }

    /** Creates the SyncService that the intent starts and waits until it has called the engine. */
    static SyncService runSyncService(Intent intent) throws InterruptedException {
        // The call count is taken before the service starts, so the wait below ends on the first
        // new engine call this service makes.
        int calls = SyncEngineService.CALLS.size();
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1).get();
        waitFor(() -> SyncEngineService.CALLS.size() > calls);
        return service;
    }

    static Uri insert(Uri table, Object... columnsAndValues) {
        return app.getContentResolver().insert(table, values(columnsAndValues));
    }

    /** Sets columns of the DS config row of a profile and data source type. */
    static void setDataSource(int profileId, int dsType, Object... columnsAndValues) {
        // update only changes rows that exist, so this relies on inserting a profile to create its
        // DS config rows.
        app.getContentResolver().update(SyncDB.ProfileDSConfig.CONTENT_URI, values(columnsAndValues),
                "profileid=? and ds_type=?", new String[] {"" + profileId, "" + dsType});
    }

    /** The columns of the rows that match, "a,b" a row, ";" between rows. */
    static String read(Uri table, String columns, String where) {
        StringBuilder sb = new StringBuilder();
        // Rows come sorted by _id, so their order is insert order. A null column prints as "null",
        // while an empty string prints as nothing, for example ",55". No matching rows give "".
        try (Cursor c = app.getContentResolver().query(table, columns.split(","), where, null, "_id")) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(i == 0 ? (c.isFirst() ? "" : ";") : ",").append(c.getString(i));
                }
            }
        }
        return sb.toString();
    }
}
