/*
 * Shows a read-only summary of one sync profile whose content URI arrives as the intent data. Each
 * onResume builds a new adapter, so changes made in ProfileEditor show on return. The adapter
 * flattens the profile row and its enabled data-source rows into ProfileItem entries. Text rows
 * show a title over a value; checkbox rows show a disabled checkbox, checked when the item's value
 * is the empty string. The options menu opens the editor or asks for confirmation, and the
 * positive button deletes the profile and closes the screen.
 */
package com.motorola.android.syncml.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.android.syncml.interfaces.SyncEngineDefs;

import java.util.LinkedList;
import java.util.List;

public class ViewProfileActivity extends Activity implements DialogInterface.OnClickListener {
    /**
     * Set in onCreate; used for the delete and, through the enclosing instance, for the adapter's
     * data-source query.
     */
    private ContentResolver mResolver;

    /**
     * Profile content URI whose last path segment is the numeric profile id; saved and restored
     * across recreation.
     */
    private Uri mUri;

    private static final String TAG = "ViewProfileActivity";

    /**
     * Selects the row layout in ProfileDataItemView.
     */
    public enum ItemType {
        Item_Text, Item_Checkbox
    };

    /**
     * The trailing indices must stay in step with the PROFILE_*_COLUMN constants, which the
     * adapter uses as cursor positions.
     */
    private static final String[] PROFILE_PROJECTION = new String[] {
            "_id", // 0
            "profilename", // 1
            "username", // 2
            "password", // 3
            "serverurl", // 4
            "alert_confirm", // 5
            "schedule_type", // 6
            "auto_sync" // 7
    };

    public static final int PROFILE_ID_COLUMN = 0;

    public static final int PROFILE_PROFILENAME_COLUMN = 1;

    public static final int PROFILE_USERNAME_COLUMN = 2;

    public static final int PROFILE_PASSWORD_COLUMN = 3;

    public static final int PROFILE_SERVERURL_COLUMN = 4;

    public static final int PROFILE_ALERT_CONFIRM_COLUMN = 5;

    public static final int PROFILE_SCHEDULETYPE_COLUMN = 6;

    public static final int PROFILE_AUTOSYNC_COLUMN = 7;

    /**
     * Indices here must match the DS_*_COLUMN constants.
     */
    private static final String[] DS_PROJECTION = new String[] {
            "ds_type", // 0
            "targetUrl", // 1
            "enable_sync" // 2
    };

    public static final int DS_TYPE_COLUMN = 0;

    public static final int DS_TARGETURL_COLUMN = 1;

    public static final int DS_ENABLE_SYNC_COLUMN = 2;

    /**
     * Only the delete item has this id. The edit item uses Menu.NONE and carries its own intent.
     */
    public static final int MENU_ITEM_DELETE = Menu.FIRST;

    private static final int DIALOG_CONFIRM_DELETE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.view_profile);
        final Intent intent = getIntent();
        // onResume parses this URI, so the launching intent must carry a profile URI.
        mUri = intent.getData();
        mResolver = getContentResolver();
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);

        // onRestoreInstanceState runs before onResume, so after recreation the saved URI is the
        // one onResume reads.
        mUri = icicle.getParcelable("uri");
        Log.i(TAG, "onRestoreInstanceState " + mUri);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("uri", mUri);
        Log.i(TAG, "onSaveInstanceState " + mUri);
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        /*
         * the Name of the Profile show here
         */
        int profileId = (int)ContentUris.parseId(mUri);
        String profileName = SyncUtils.getProfileNameById(this, profileId);
        TextView nameView = (TextView)findViewById(R.id.name);
        nameView.setText(profileName);

        ListView lv = (ListView)findViewById(R.id.itemlist);

        // A fresh adapter re-queries the provider, which is what refreshes the list after editing.
        lv.setAdapter(new ProfileDataItemListAdapter(this, mUri));

        super.onResume();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        Intent intent = new Intent(this, ProfileEditor.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.setData(mUri);
        // This item is not matched in onOptionsItemSelected. The default branch returns the
        // superclass result, and when that is false the system starts the attached ACTION_EDIT
        // intent.
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.menu_edit)
                .setIcon(android.R.drawable.ic_menu_edit).setIntent(intent).setAlphabeticShortcut(
                        'e');
        menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string.menu_delete).setIcon(
            android.R.drawable.ic_menu_delete);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rst = true;
        switch (item.getItemId()) {
            case MENU_ITEM_DELETE: {
                // showDialog builds the dialog through onCreateDialog on first use and reuses it
                // afterwards.
                showDialog(DIALOG_CONFIRM_DELETE);
                break;
            }
            default:
                rst = super.onOptionsItemSelected(item);
                break;
        }
        return rst;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_CONFIRM_DELETE:
                // Cancel dismisses with no action, OK routes to this activity's onClick, and
                // setCancelable(false) keeps the back key from dismissing it.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.profile_delete).setIcon(
                    android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.profile_to_be_deleted).setNegativeButton(
                            android.R.string.cancel, null).setPositiveButton(android.R.string.ok,
                            this).setCancelable(false).create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * Registered only as the positive button listener, so any call means the user confirmed. It
     * deletes the row behind mUri and closes the screen.
     */
    public void onClick(DialogInterface dialog, int which) {
        mResolver.delete(mUri, null, null);
        finish();
    }

    /**
     * Loads all rows eagerly in the constructor. The list is a snapshot and does not follow later
     * provider changes.
     */
    private class ProfileDataItemListAdapter extends BaseAdapter {

        List<ProfileItem> mItems = new LinkedList<ProfileItem>();

        private Context mContext;

        public ProfileDataItemListAdapter(Context context, Uri uri) {
            mContext = context;
            mItems.clear();
            // The id comes from the activity's mUri while the query uses the uri argument;
            // onResume passes mUri for both.
            if (mUri != null) {
                long profileId = ContentUris.parseId(mUri);
                Cursor cursor = context.getContentResolver().query(uri, PROFILE_PROJECTION,
                    "_id=" + profileId, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    String username = cursor.getString(PROFILE_USERNAME_COLUMN);
                    cursor.getString(PROFILE_PASSWORD_COLUMN);
                    String serverUrl = cursor.getString(PROFILE_SERVERURL_COLUMN);
                    int scheduleType = cursor.getInt(PROFILE_SCHEDULETYPE_COLUMN);
                    // 0 means no schedule. Types 1 to 3 pick the daily, weekly or monthly label,
                    // and any other nonzero type keeps the generic label but still shows as
                    // checked.
                    boolean scheduleSync = scheduleType != 0;
                    boolean autoSync = cursor.getInt(PROFILE_AUTOSYNC_COLUMN) == 1;
                    boolean alertConfirm = cursor.getInt(PROFILE_ALERT_CONFIRM_COLUMN) == 1;

                    cursor.close();

                    mItems.add(new ProfileItem(getString(R.string.usr_label), username, ItemType.Item_Text));
                    // The password column is never displayed; the row always shows a fixed mask.
                    mItems.add(new ProfileItem(getString(R.string.pwd_label), "******", ItemType.Item_Text));
                    mItems.add(new ProfileItem(getString(R.string.sync_url_label), serverUrl,
                            ItemType.Item_Text));

                    String scheduleLabel = getString(R.string.scheduleSync);

                    if (scheduleSync) {
                        switch (scheduleType) {
                            case 1:
                                scheduleLabel = getString(R.string.dailySync);
                                break;
                            case 2:
                                scheduleLabel = getString(R.string.weeklySync);
                                break;
                            case 3:
                                scheduleLabel = getString(R.string.monthlySync);
                                break;
                            default:
                        }
                    }
                    // Checkbox state is encoded in the value: "" means checked and " " unchecked,
                    // read back through value.length() == 0.
                    mItems.add(new ProfileItem(scheduleLabel, (scheduleSync ? "" : " "),
                            ItemType.Item_Checkbox));
                    mItems.add(new ProfileItem(getString(R.string.onChange), (autoSync ? "" : " "),
                            ItemType.Item_Checkbox));
                    mItems.add(new ProfileItem(getString(R.string.alertconfirmMsg),
                            (alertConfirm ? "" : " "), ItemType.Item_Checkbox));
                } else if (cursor != null) {
                    cursor.close();
                }

                // the target URL for DS Calendar and DS Contact of this
                // Profile
                Cursor dsCursor = mResolver.query(SyncEngineDefs.SyncDB.ProfileDSConfig.CONTENT_URI,
                    DS_PROJECTION, "profileid=" + profileId, null, null);
                if (dsCursor != null) {
                    // moveToFirst returns false for an empty cursor, so no rows yields no items.
                    for (boolean row = dsCursor.moveToFirst(); row; row = dsCursor.moveToNext()) {
                        int dsType = dsCursor.getInt(DS_TYPE_COLUMN);
                        String targetUrl = dsCursor.getString(DS_TARGETURL_COLUMN);
                        boolean enableSync = dsCursor.getInt(DS_ENABLE_SYNC_COLUMN) == 1;
                        if (enableSync) {
                            if (dsType == 1) {
                                mItems.add(new ProfileItem("Contact Path", targetUrl, ItemType.Item_Text));
                            } else if (dsType == 2) {
                                mItems.add(new ProfileItem("Calendar Path", targetUrl, ItemType.Item_Text));
                            }
                        }
                    }
                    dsCursor.close();
                }
            }
            Log.i(getClass().getSimpleName(), "loading data set, creating list model, and binding to listview");
        }

        public int getCount() {
            Log.i(TAG, "getCount = " + mItems.size());
            return mItems.size();
        }

        public Object getItem(int position) {
            Log.i(TAG, "getItem = " + position);
            return mItems.get(position);
        }

        public long getItemId(int position) {
            Log.i(TAG, "getItemId = " + position);
            // The position doubles as the id; ids are not stable across rebuilds.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i(TAG, "getView() position = " + position);
            ProfileItem curItem = mItems.get(position);
            // Each call builds a new row view from the item's key, value and type.
            ProfileDataItemView view = new ProfileDataItemView(mContext, curItem.mKey,
                    curItem.mValue, curItem.mItemType);

            return view;
        }

        /**
         * A text row stacks the title above the value vertically. A checkbox row places the
         * checkbox left of the title, and its value appears only as the checked state.
         */
        private class ProfileDataItemView extends LinearLayout {

            public ProfileDataItemView(Context context, String key, String value, ItemType tp) {
                super(context);

                TextView titleView = new TextView(context);
                titleView.setTextAppearance(context, android.R.style.TextAppearance_Large);
                titleView.setText(key);

                if (tp == ItemType.Item_Text) {
                    this.setOrientation(VERTICAL);
                    TextView valueView = new TextView(context);
                    valueView.setText(value);
                    this.addView(titleView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    this.addView(valueView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                } else if (tp == ItemType.Item_Checkbox) {
                    this.setOrientation(HORIZONTAL);
                    CheckBox checkBox = new CheckBox(context);
                    // Disabled so the row is display-only; settings change only through the
                    // editor.
                    checkBox.setEnabled(false);
                    checkBox.setChecked(value.length() == 0);
                    this.addView(checkBox, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    this.addView(titleView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }

    /**
     * Row model: mKey is the title, mValue the displayed text or checkbox encoding, and mItemType
     * the layout choice.
     */
    private class ProfileItem {
        String mKey;

        String mValue;

        ItemType mItemType;

        public ProfileItem(String key, String value, ItemType tp) {
            mKey = key;
            mValue = value;
            mItemType = tp;
        }
    }
}
