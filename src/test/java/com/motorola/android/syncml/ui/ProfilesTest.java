/*
 * Drives creating, editing, viewing and deleting sync profiles through SyncMain, ProfileEditor and
 * ViewProfileActivity, and checks the rows that end up in the profile and DS config tables. Each
 * test starts from a fresh Host and an empty provider, so the first profile inserted gets _id 1
 * and Google calendars get ids 1, 2, 3 in the order they are added. Menu.FIRST is the editor's
 * save item. Toast texts and read strings are matched exactly, so changing a message or a stored
 * URI form breaks these tests.
 */
package com.motorola.android.syncml.ui;

import static com.motorola.android.syncml.ui.Host.choose;
import static com.motorola.android.syncml.ui.Host.contextMenu;
import static com.motorola.android.syncml.ui.Host.idle;
import static com.motorola.android.syncml.ui.Host.insert;
import static com.motorola.android.syncml.ui.Host.read;
import static com.motorola.android.syncml.ui.Host.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.motorola.android.syncml.interfaces.SyncEngineDefs.SyncDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    /**
     * Matched verbatim against the toast, spelling and punctuation included.
     */
    private static final String SAME_NAME = "Same Name Profile Exist,Please change your profile Name!";

    @Before
    public void setUp() {
        Host.start();
    }

    @Test
    public void newProfileIsSavedWithItsDataSources() {
        // Personal gets calendar id 1 and Team gets id 2.
        Host.addGoogleAccount("me@gmail.com", "Personal:700", "Team:700");
        SyncMain main = Host.launchMain();
        shadowOf(main).clickMenuItem(SyncMain.MENU_PROFILE_NEW);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // A new profile is asked for without data, and the editor treats no data as create mode.
        assertNull(intent.getData());

        ProfileEditor editor = Robolectric.buildActivity(ProfileEditor.class, intent).setup().get();
        idle();
        text(editor, R.id.profile_name, "Office");
        text(editor, R.id.syncUrl, "http://sync.example/office");
        text(editor, R.id.username, "joe");
        text(editor, R.id.password, "secret");
        check(editor, R.id.contactsCheck);
        text(editor, R.id.contactsDatapath, "./contacts");
        check(editor, R.id.calendarCheck);
        text(editor, R.id.calendarDatapath, "./calendar");
        ((Spinner) editor.findViewById(R.id.scheduleOption)).setSelection(2);
        ((Spinner) editor.findViewById(R.id.calendarOption)).setSelection(1);
        idle();
        shadowOf(editor).clickMenuItem(Menu.FIRST);

        assertEquals("Profile created", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        // The trailing zeros are the columns this form left untouched.
        assertEquals("Office,http://sync.example/office,joe,secret,2,0,0,0", read(SyncDB.Profiles.CONTENT_URI,
                "profilename,serverurl,username,password,schedule_type,auto_sync,alert_confirm,sync_type", null));
        // The contacts source stores an empty sourceUrl, not null, since read would print null as
        // "null".
        assertEquals("1,1,./contacts,;2,1,./calendar,content://calendarid/2",
                read(SyncDB.ProfileDSConfig.CONTENT_URI, "ds_type,enable_sync,targetUrl,sourceUrl", "profileid=1"));

        // Feeding the result back makes SyncMain show the new profile in its list.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("Office http://sync.example/office"), rows(main.getListView()));
    }

    @Test
    public void calendarIsTheRowChosenOfTheChosenAccount() {
        Host.addGoogleAccount("me@gmail.com", "Personal:700");
        Host.addGoogleAccount("team@gmail.com", "Team:700", "Club:700");
        // No intent data means create mode, as in the test above.
        ProfileEditor editor = Robolectric.buildActivity(ProfileEditor.class).setup().get();
        text(editor, R.id.profile_name, "Office");
        text(editor, R.id.syncUrl, "http://sync.example/office");
        check(editor, R.id.calendarCheck);
        text(editor, R.id.calendarDatapath, "./calendar");
        ((Spinner) editor.findViewById(R.id.accountOption)).setSelection(1);
        idle();
        Spinner calendars = editor.findViewById(R.id.calendarOption);
        // Only the chosen account's calendars are offered, two of them here.
        assertEquals(2, calendars.getCount());
        calendars.setSelection(1);
        idle();
        // The user opens the list again and keeps that calendar.
        calendars.performClick();
        idle();
        // The result shows that reopening the list and keeping the choice does not change the
        // selected calendar.
        shadowOf(editor).clickMenuItem(Menu.FIRST);
        assertEquals("content://calendarid/3", read(SyncDB.ProfileDSConfig.CONTENT_URI, "sourceUrl", "ds_type=2"));
    }

    @Test
    public void saveRefusesMissingFieldsAndTakenNames() {
        // Work gets _id 1 and Home gets _id 2.
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Work", "serverurl", "http://a/sync");
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Home", "serverurl", "http://b/sync");
        ProfileEditor editor = Robolectric.buildActivity(ProfileEditor.class).setup().get();

        text(editor, R.id.syncUrl, "http://c/sync");
        // An empty profile name is refused before the name check runs.
        shadowOf(editor).clickMenuItem(Menu.FIRST);
        assertEquals("Profile name and server URL are needed", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        // A name another profile already has is refused on create.
        text(editor, R.id.profile_name, "Work");
        shadowOf(editor).clickMenuItem(Menu.FIRST);
        assertEquals(SAME_NAME, ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        // Renaming Home, profile 2, to Work is refused as well, and the assertion below shows the
        // table left as it was.
        editor = edit(2);
        text(editor, R.id.profile_name, "Work");
        shadowOf(editor).clickMenuItem(Menu.FIRST);
        assertEquals(SAME_NAME, ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals("Work;Home", read(SyncDB.Profiles.CONTENT_URI, "profilename", null));
    }

    @Test
    public void editLoadsTheProfileAndSavesChanges() {
        Host.addGoogleAccount("me@gmail.com", "Personal:700", "Team:700");
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Work", "serverurl", "http://a/sync",
                "username", "joe", "password", "secret", "schedule_type", 3, "auto_sync", 1, "alert_confirm", 1);
        // Both updates hit DS config rows that inserting profile 1 created.
        Host.setDataSource(1, 1, "enable_sync", 1, "targetUrl", "./contacts");
        Host.setDataSource(1, 2, "enable_sync", 1, "targetUrl", "./calendar",
                "sourceUrl", "content://calendar/calendars/2", "last_anchor", 9);
        SyncMain main = Host.launchMain();
        choose(contextMenu(main, 0), "Edit");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Edit passes the profile's row URI as data, which puts the editor in edit mode.
        assertEquals(SyncDB.Profiles.CONTENT_URI + "/1", intent.getDataString());

        ProfileEditor editor = Robolectric.buildActivity(ProfileEditor.class, intent).setup().get();
        idle();
        assertEquals(Arrays.asList("Work", "http://a/sync", "joe", "secret", "./contacts", "./calendar"),
                Arrays.asList(text(editor, R.id.profile_name), text(editor, R.id.syncUrl),
                        text(editor, R.id.username), text(editor, R.id.password),
                        text(editor, R.id.contactsDatapath), text(editor, R.id.calendarDatapath)));
        for (int id : new int[] {R.id.contactsCheck, R.id.calendarCheck, R.id.onchangeCheck, R.id.alertConfirmCheck}) {
            assertTrue(((CheckBox) editor.findViewById(id)).isChecked());
        }
        assertEquals(3, ((Spinner) editor.findViewById(R.id.scheduleOption)).getSelectedItemPosition());
        // The stored calendars/2 is found as Team, at position 1, since Personal is id 1.
        assertEquals(1, ((Spinner) editor.findViewById(R.id.calendarOption)).getSelectedItemPosition());

        text(editor, R.id.username, "ann");
        shadowOf(editor).clickMenuItem(Menu.FIRST);
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Work,ann", read(SyncDB.Profiles.CONTENT_URI, "profilename,username", null));
        // The stored calendar is kept, so its anchor stays.
        assertEquals("content://calendarid/2,9", read(SyncDB.ProfileDSConfig.CONTENT_URI,
                "sourceUrl,last_anchor", "profileid=1 and ds_type=2"));
    }

    @Test
    public void tapOnIdleProfileShowsItAndItsDeleteClosesIt() {
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Work", "serverurl", "http://a/sync",
                "username", "joe", "password", "secret", "schedule_type", 2, "auto_sync", 1);
        Host.setDataSource(1, 1, "enable_sync", 1, "targetUrl", "./contacts");
        Host.setDataSource(1, 2, "enable_sync", 0, "targetUrl", "./calendar");
        SyncMain main = Host.launchMain();
        ListView list = main.getListView();
        // The id argument, 1, is the profile's _id.
        list.performItemClick(list.getChildAt(0), 0, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();

        ViewProfileActivity view = Robolectric.buildActivity(ViewProfileActivity.class, intent).setup().get();
        assertEquals("Work", ((TextView) view.findViewById(R.id.name)).getText().toString());
        ListView items = view.findViewById(R.id.itemlist);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            shown.add(describe(items.getAdapter().getView(i, null, items)));
        }
        // The calendar source is off, so no calendar path row appears. The password is masked,
        // schedule_type 2 shows as the checked Weekly sync row, and alert_confirm left at 0 shows
        // unchecked.
        assertEquals(Arrays.asList("User name joe", "Password ******", "Server URL http://a/sync",
                "[x] Weekly sync", "[x] Sync on change", "[ ] Confirm server alerts", "Contact Path ./contacts"),
                shown);

        shadowOf(view).clickMenuItem(ViewProfileActivity.MENU_ITEM_DELETE);
        // The delete menu item only asks first, and the row is removed only on the positive
        // button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(view.isFinishing());
        // An empty profile table reads as "".
        assertEquals("", read(SyncDB.Profiles.CONTENT_URI, "_id", null));
        // A view of the deleted profile, as one brought back from the recent screens, lists nothing.
        view = Robolectric.buildActivity(ViewProfileActivity.class, intent).setup().get();
        assertEquals(0, ((ListView) view.findViewById(R.id.itemlist)).getAdapter().getCount());
    }

    @Test
    public void tapBeforeTheEngineIsBoundOpensTheProfile() {
        insert(SyncDB.Profiles.CONTENT_URI, "profilename", "Work", "serverurl", "http://a/sync");
        // create alone never starts or resumes the activity, so the engine is not yet bound when
        // the row is tapped.
        SyncMain main = Robolectric.buildActivity(SyncMain.class).create().get();
        // A null view is enough here; the click is handled by position and id, where id 1 is the
        // profile.
        main.getListView().performItemClick(null, 0, 1);
        assertEquals(ViewProfileActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static ProfileEditor edit(int profileId) {
        // Data of profiles/<id> opens the editor on that stored profile.
        Intent intent = new Intent().setData(android.net.Uri.withAppendedPath(SyncDB.Profiles.CONTENT_URI, "" + profileId));
        return Robolectric.buildActivity(ProfileEditor.class, intent).setup().get();
    }

    private static void text(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void check(Activity activity, int id) {
        ((CheckBox) activity.findViewById(id)).setChecked(true);
        // Idling lets listeners that the checkbox change posts run, such as showing the matching
        // path field.
        idle();
    }

    /**
     * Turns a ViewProfileActivity row into text: a CheckBox becomes [x] or [ ], and any other
     * child must be a TextView and gives its text. The parts are joined by spaces.
     */
    private static String describe(View row) {
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            View child = ((ViewGroup) row).getChildAt(i);
            parts.add(child instanceof CheckBox ? (((CheckBox) child).isChecked() ? "[x]" : "[ ]")
                    : ((TextView) child).getText().toString());
        }
        return String.join(" ", parts);
    }
}
