/*
 * Lets the user create or edit a sync profile: its name, server URL, credentials, schedule and
 * alert settings, plus the contacts (ds_type 1) and calendar (ds_type 2) data-source rows tied to
 * it. onCreate finds the views and loads account names from AccountManager. If the launching
 * intent carries a data URI, onCreate also reads the profile row and its data-source rows into the
 * form, and moves the account and calendar spinners to the stored calendar. Choosing an account in
 * the account spinner reloads mCurCalendar, the cursor behind the calendar spinner; saveProfile
 * later reads the selected calendar's _id from that same cursor. Saving checks required fields and
 * name clashes, updates or inserts the profile, then updates the data-source rows whose paths are
 * filled in, and finishes with RESULT_OK.
 */
package com.motorola.android.syncml.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Calendar.Calendars;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.motorola.android.syncml.interfaces.SyncEngineDefs.SyncDB;
import com.motorola.android.syncml.interfaces.SyncEngineDefs.SyncDB.ProfileDSConfig;
import com.motorola.android.syncml.interfaces.SyncEngineDefs.SyncDB.Profiles;

import java.util.ArrayList;
import java.util.List;

public class ProfileEditor extends Activity
{
    private static final String TAG = "SyncML";
    /**
     * Option menu item ids; onOptionsItemSelected matches on these to save or cancel.
     */
    private static final int SAVE = Menu.FIRST;
    private static final int CANCEL = Menu.FIRST + 1;
    
    /**
     * Columns read from the profile row in onCreate; saveProfile writes the same names except _id.
     */
    private static final String[] ProfileProjection = new String[] {
        "_id",
        "profilename",
        "username",
        "serverurl",
        "password",
        "alert_confirm",
        "schedule_type",
        "auto_sync"
    };
    
    /**
     * Data-source columns read in onCreate; by how onCreate fills the form, ds_type 1 is the
     * contacts source and 2 the calendar source.
     */
    private static final String[] DSProjection = new String[]{
        "ds_type",
        "targetUrl",
        "enable_sync",
    };

    private EditText usrText;
    private EditText pswText;
    private EditText urlText;    
    private EditText profileText;
    private CheckBox contactsCheck;
    private EditText contactsPath;    
    private CheckBox calendarCheck;
    private EditText  calendarPath;
    private CheckBox  alertConfirmCheck;
    private CheckBox  onChangeCheck;
    private Spinner scheduleSpinner;
    private Spinner accountSpinner;
    private Spinner calendarSpinner;

    
    /**
     * Data URI of the profile being edited; when null, saveProfile inserts a new profile instead
     * of updating.
     */
    private Uri mUri = null;
    /**
     * Loaded once in onCreate; item i of the account spinner is element i here, which mListener
     * relies on. Stays null when no account array was returned.
     */
    private List<String> mAccountNames = null;
    /**
     * Calendars of mCurrentAccount, shown by the calendar spinner in cursor order, so spinner
     * position equals cursor row.
     */
    private Cursor  mCurCalendar = null;
    /**
     * Account whose calendars mCurCalendar currently holds; lets resetCalendarsSpinner skip repeat
     * queries.
     */
    private String  mCurrentAccount = null;
    private SimpleCursorAdapter calendarAdapter = null;
    /**
     * Calendar id stored for the profile when the editor opened, or -1; saveProfile compares the
     * new choice against it to decide whether to reset last_anchor.
     */
    long    mOldCalendarID = -1;

    private OnItemSelectedListener mListener = new OnItemSelectedListener()
    {
         // The position indexes mAccountNames because the account adapter was built from that same
         // list.
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
         {
             if(mAccountNames != null)
                 resetCalendarsSpinner(mAccountNames.get(position));
         }
         public void onNothingSelected(AdapterView<?> parent) {}
      }; 

    private OnCheckedChangeListener mCalChecklistener = new OnCheckedChangeListener() 
    {
        // The calendar path and both spinners are usable only while calendar sync is checked;
        // onCreate starts them disabled.
        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
        {
            calendarPath.setEnabled(isChecked);
            accountSpinner.setEnabled(isChecked);
            calendarSpinner.setEnabled(isChecked);
        }
    }; 
    
    /**
     * Tries each account type in order and stops at the first that returns a non-empty array, so
     * later types are never queried once one has accounts. The result reflects the last query
     * made: an empty array yields an empty list, and only a null array yields null.
     */
    private List<String> loadAccounts() 
    {
    	String[] accountTypes = {"com.google.GAIA", "com.google"};
        Account[] allAccounts = null;
        List<String> retAccountsNames = new ArrayList<String>();
        
        int len = accountTypes.length;
        AccountManager am = (AccountManager)getSystemService(Context.ACCOUNT_SERVICE);
        
        for(int i=0;i<len;i++)
        {
            allAccounts = am.getAccountsByType(accountTypes[i]);
            if(allAccounts != null && allAccounts.length > 0)
                break;
        } 
        if(allAccounts != null)
        {
            for (int i = 0; i < allAccounts.length; i++)
            {
                retAccountsNames.add(allAccounts[i].name);
            }
        }
        else
            retAccountsNames = null;
        return retAccountsNames;
    }    

    /**
     * Lists only the given account's calendars whose access_level is at least 500. The new cursor
     * replaces mCurCalendar; the adapter closes the one it held.
     */
    private void resetCalendarsCursor(String accountname)
    {       
        // Builds "_sync_account = ? and access_level >= 500"; the account name is bound as a
        // selection argument rather than joined into the string.
        String selection = "_sync_account" + " = ?" +  " and " +
                "access_level" + " >= " + 500; 
        mCurCalendar = getContentResolver().query(Calendars.CONTENT_URI, null, selection,
                new String[] {accountname}, null);
    }
    
    /**
     * The query runs again only when the account changes. The adapter is created once; later
     * account changes swap its cursor, which closes the previous one.
     */
    private void resetCalendarsSpinner(String accountname)
    {
    	if(mCurrentAccount == null || !accountname.equals(mCurrentAccount))
        {
            mCurrentAccount = accountname;
            resetCalendarsCursor(mCurrentAccount);
            
            if(calendarAdapter == null)
            {
                String[] from = new String[] {"displayName"};
                int[] to = new int[] {android.R.id.text1}; 
                calendarAdapter = new SimpleCursorAdapter(this,
                        android.R.layout.simple_spinner_item,
                        mCurCalendar,
                        from,
                        to
                       );
                calendarAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                calendarSpinner.setAdapter(calendarAdapter);
            }
            else
                calendarAdapter.changeCursor(mCurCalendar);
        }
    }

    private long getCurrentCalIDFromDsTbl(long profileID)
    {
        long calendarID = -1;
        Cursor curds = getContentResolver().query(SyncDB.ProfileDSConfig.CONTENT_URI,
                new String[]{"sourceUrl"},
                    "profileid" + "=" + profileID + " and " +
                    "ds_type" + "=" + 2,null,null);
        if(curds != null && curds.moveToFirst())
        {
            String sourcestr = curds.getString(curds.getColumnIndex("sourceUrl"));
            curds.close();
            Uri sourceUri = Uri.parse(sourcestr);
            if(sourceUri != null)
                calendarID = ContentUris.parseId(sourceUri);
        }
        return calendarID;
    }
    
    /**
     * Moves both spinners to show the given calendar id. It looks up the calendar's sync account,
     * selects that name in the account spinner, reloads mCurCalendar for the account, then walks
     * the cursor to the row with that id. When the calendar no longer exists it returns early and
     * leaves the spinners unchanged.
     */
    private void setCalendarSpinnersByProfileID(long calendarID)
    {         
        final String[] CALENDAR_PROJECTION = new String[] {
            "_id",                           // 0
            "_sync_account"                  // 1
        };
        int index;
        int calid;
        int position;
        String straccount = "";
        
        Cursor cur = this.getContentResolver().query(
            ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarID), CALENDAR_PROJECTION,
            null, null, null);
        if(cur == null || cur.getCount() == 0)
        {
            if(cur != null)
                cur.close();
            return;
        }

        if(cur != null && cur.moveToFirst()){
            straccount = cur.getString(1);
            cur.close();
        }
        //set account combobox
        for( position = 0; position < mAccountNames.size(); position ++){
            if(straccount.equals(mAccountNames.get(position))){
                break;
            }
        }
        // Selecting here may make mListener call resetCalendarsSpinner for the same account; since
        // the direct call below already sets mCurrentAccount, that later call does not query
        // again.
        if(position != accountSpinner.getSelectedItemPosition())
        {
        	 accountSpinner.setSelection(position);
        }
        
        //set calendar combobox
        resetCalendarsSpinner(straccount);
        // ipos counts rows from the first, so it equals the calendar spinner position of the
        // current row.
        int ipos = 0;
        mCurCalendar.moveToFirst();
        do{
            index = mCurCalendar.getColumnIndex("_id");
            calid = mCurCalendar.getInt(index);
            // calid is an int and is widened to long for the comparison with calendarID.
            if(calid == calendarID)
            {
                calendarSpinner.setSelection(ipos);
                return;
            }
            ipos ++;
        }while(mCurCalendar.moveToNext());        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // mCurCalendar is the adapter's cursor; earlier ones were closed when it was swapped.
        if (mCurCalendar != null)
        {            
            mCurCalendar.close();
        }
    }
    
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        setContentView(R.layout.profile_edit);
        usrText = (EditText) findViewById(R.id.username);
        pswText = (EditText) findViewById(R.id.password);        
        urlText = (EditText) findViewById(R.id.syncUrl);        
        profileText = (EditText) findViewById(R.id.profile_name);        
        contactsCheck = (CheckBox) findViewById(R.id.contactsCheck);
        contactsPath  = (EditText) findViewById(R.id.contactsDatapath); 
        calendarCheck = (CheckBox) findViewById(R.id.calendarCheck);
        calendarPath  = (EditText) findViewById(R.id.calendarDatapath);
        alertConfirmCheck = (CheckBox) findViewById(R.id.alertConfirmCheck);
        onChangeCheck = (CheckBox) findViewById(R.id.onchangeCheck);
        scheduleSpinner = (Spinner) findViewById(R.id.scheduleOption);
        //init  scheduleSpinner data
        
        ArrayAdapter<CharSequence> scheduleAdapter = ArrayAdapter.createFromResource(  
                this, R.array.SyncSchedule, android.R.layout.simple_spinner_item); 
        scheduleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scheduleSpinner.setAdapter(scheduleAdapter);
        
        accountSpinner = (Spinner) findViewById(R.id.accountOption);
        calendarSpinner= (Spinner) findViewById(R.id.calendarOption);
        // Without an account list the whole calendar section is disabled; otherwise only the
        // checkbox is enabled, and the path and spinners wait for mCalChecklistener.
        mAccountNames = loadAccounts();
        if(mAccountNames == null)
        {
            calendarCheck.setEnabled(false);
            calendarPath.setEnabled(false);
            accountSpinner.setEnabled(false);
            calendarSpinner.setEnabled(false);
        }
        else{
            calendarCheck.setEnabled(true);        	
            calendarCheck.setChecked(false);
            calendarPath.setEnabled(false);
            accountSpinner.setEnabled(false);
            calendarSpinner.setEnabled(false);
            //init dropdown list data
            ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>
                    (this,android.R.layout.simple_spinner_item,mAccountNames);
            accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            accountSpinner.setAdapter(accountAdapter);
            // Once the adapter is set, the spinner selects position 0 and calls mListener, which
            // loads the first account's calendars.
            accountSpinner.setOnItemSelectedListener(mListener);
            // Attached only when accounts exist, so toggling the checkbox enables nothing
            // otherwise.
            calendarCheck.setOnCheckedChangeListener(mCalChecklistener);
        }

        /**
         * If mUri is not null, that means we are to do an update instead
         * of an insert, so the existing data is loaded into the fields.
         */
        Intent intent = getIntent();
        // A data URI means an existing profile is being edited.
        mUri = intent.getData();
        if (mUri!=null) {
            Log.d(TAG, mUri.toString() );
            // contents of DB to local variables and set the text fields.
            long id = ContentUris.parseId(mUri);
            Cursor cursor = getContentResolver().query(Profiles.CONTENT_URI,
                    ProfileProjection,"_id" + "=" + id, null, null);
            if ( cursor != null && cursor.moveToFirst() ){
                usrText.setText(cursor.getString(cursor.getColumnIndex("username")));
                pswText.setText(cursor.getString(cursor.getColumnIndex("password")));
                urlText.setText(cursor.getString(cursor.getColumnIndex("serverurl")));
                profileText.setText(cursor.getString(cursor.getColumnIndex("profilename")));
                int scheduleType = cursor.getInt(cursor.getColumnIndex("schedule_type"));
                // schedule_type holds a spinner position (saveProfile stores it that way), so it
                // maps straight back.
                scheduleSpinner.setSelection(scheduleType);
                int onChange = cursor.getInt(cursor.getColumnIndex("auto_sync"));
                // auto_sync is written from a boolean in saveProfile; only 1 counts as on here.
                onChangeCheck.setChecked(onChange == 1);
                int alertConfirm = cursor.getInt(cursor.getColumnIndex("alert_confirm"));
                alertConfirmCheck.setChecked(alertConfirm != 0);
                cursor.close();
            }
            else if (cursor != null)
                cursor.close();
            Cursor dsCur = getContentResolver().query(ProfileDSConfig.CONTENT_URI, 
                DSProjection,"profileid" + "=" + id, null, null); 
            if (dsCur != null ) 
            {
                // Visits every data-source row of the profile; rows of other types are ignored.
                while(dsCur.moveToNext())
                {
                    int dstype = dsCur.getInt(dsCur.getColumnIndex("ds_type"));
                    if(dstype == 1)
                    {
                        int enablesync = dsCur.getInt(dsCur.getColumnIndex("enable_sync"));
                        contactsCheck.setChecked(enablesync != 0);
                        contactsPath.setText(dsCur.getString(dsCur.getColumnIndex("targetUrl")));
                    }
                    else if(dstype == 2)
                    {
                        // Only an enabled calendar source restores mOldCalendarID and the
                        // spinners; a disabled one leaves mOldCalendarID at -1 and only fills the
                        // path.
                        if(dsCur.getInt(dsCur.getColumnIndex("enable_sync")) != 0)
                        {
                            mOldCalendarID = getCurrentCalIDFromDsTbl(id);
                            if(mOldCalendarID != -1)
                            {
                                // Sets the spinners before checking the box, which in turn makes
                                // mCalChecklistener enable them.
                                setCalendarSpinnersByProfileID(mOldCalendarID);
                                calendarCheck.setEnabled(true);
                                calendarCheck.setChecked(true);
                            }
                        }
                        else
                            calendarCheck.setChecked(false);
                        calendarPath.setText(dsCur.getString(dsCur.getColumnIndex("targetUrl")));
                    }
                }
                dsCur.close();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        Log.i(TAG, "onCreateMenu");
        menu.add(0, SAVE, 0, R.string.save_profile)
                .setIcon(android.R.drawable.ic_menu_save);
        menu.add(0, CANCEL, 0, R.string.cancel)
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Both items were added in group 0 with order 0, so they appear in the order added.
        switch (item.getItemId()) {
        case SAVE:
            saveProfile();
            break;
        case CANCEL:
            setResult(Activity.RESULT_CANCELED);
            finish();
            break;
        }
        // Super is called for every item, including after finish().
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the form, writes the profile, then the data-source rows. It returns without
     * finishing on missing fields or a name clash, so the user can correct the form.
     */
    private void saveProfile()
    {

        ContentValues profileCV = new ContentValues();
    
        /**
         * Check if all fields are filled in. If so proceed
         */
        String profileName = profileText.getText().toString().trim();
        String serverUrl = urlText.getText().toString().trim();
        // Profile name and server URL are required; user name and password may be empty.
        if (profileName.length() == 0 || serverUrl.length() == 0) {
            Toast.makeText(this, R.string.fieldsneed, Toast.LENGTH_LONG).show();
            return; /** Indicate that we don't have what's needed */
        }
        profileCV.put("profilename", profileText.getText().toString().trim());        
        profileCV.put("serverurl", urlText.getText().toString().trim());        
        profileCV.put("username", usrText.getText().toString().trim());        
        profileCV.put("password", pswText.getText().toString().trim());
        // The spinner position is stored as schedule_type, and onCreate reads it back as a
        // position.
        profileCV.put("schedule_type", scheduleSpinner.getSelectedItemPosition());
        // Checkbox states are stored as booleans in the ContentValues.
        profileCV.put("alert_confirm", alertConfirmCheck.isChecked());
        profileCV.put("auto_sync", onChangeCheck.isChecked());

        // pid is compared below as the id of a profile already using this name, with -1 meaning
        // none.
        int pid = SyncUtils.getProfileIdByName(this, profileName);
        long profileID = 0;
        if(mUri != null)
        {
            profileID = (int)ContentUris.parseId(mUri);
            // When editing, the name may be unchanged (pid is this profile) or unused (-1); any
            // other id means another profile owns it.
            if(pid == profileID || pid == -1)  
            {
                // The update is limited to this profile's _id.
                int i=getContentResolver().update(Profiles.CONTENT_URI,profileCV,"_id" + "= " + profileID, null);
            
                // Exactly one row is expected; any other count is only logged, and the data-source
                // updates still run.
                if(i != 1)
                {
                    Log.d("ProfileEditor", "No profile is edited");
                }
                else{
                    Toast.makeText(this, getText(R.string.profileUpdated), Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(this,"Same Name Profile Exist,Please change your profile Name!",Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            // A new profile may not reuse a name that any existing profile has.
            if(pid != -1)
            {
                Toast.makeText(this,"Same Name Profile Exist,Please change your profile Name!",Toast.LENGTH_LONG).show();
                return;
            }
            Uri uri = getContentResolver().insert(Profiles.CONTENT_URI, profileCV);
             
            if (uri==null) {
                Log.d(TAG, "No profile is created");
                Toast.makeText(this, "No profile is created!", Toast.LENGTH_SHORT).show();
            } else {
                Log.d(TAG, "New profile's url =" + uri.toString());
                Toast.makeText(this, getText(R.string.profileCreated), Toast.LENGTH_LONG).show();
                // profileID stays 0 when the insert fails, which skips the data-source updates
                // below.
                profileID = ContentUris.parseId(uri);
            }
        }
        
        if(profileID > 0)
        {
            ContentValues cv = new ContentValues();
            String targetUri = contactsPath.getText().toString().trim();
            // An empty contacts path leaves the contacts row untouched, including its enable flag.
            if(targetUri.length() > 0)
            {
                cv.put("profileid",profileID);
                cv.put("enable_sync",contactsCheck.isChecked());
                cv.put("targetUrl",targetUri);
                // Only updates an existing ds_type 1 row of this profile; no row is inserted here.
                int u1 = getContentResolver().update(SyncDB.ProfileDSConfig.CONTENT_URI, cv,
                    "profileid" + "=" + profileID + " and " +
                    "ds_type" + "=" + 1,null);
                if(u1 > 0)
                    Log.d(TAG, "profile for contact is updated in DS Config table");
                else
                    Log.d(TAG, "profile for contact update failed in DS Config table");
            }
            // cv is reused for the calendar row; clearing it keeps the contacts values out of that
            // update.
            cv.clear();
            targetUri = calendarPath.getText().toString().trim();
            // An empty calendar path leaves the calendar row untouched, even when the checkbox
            // changed.
            if(targetUri.length() > 0)
            {
                cv.put("profileid",profileID);
                cv.put("enable_sync",calendarCheck.isChecked());
                cv.put("targetUrl",targetUri);
                // Without a cursor, or with a selection outside it, only profileid, enable flag
                // and path are written and the stored sourceUrl is kept.
                if(mCurCalendar != null
                        && mCurCalendar.moveToPosition(calendarSpinner.getSelectedItemPosition()))
                {
                    // The calendar id comes from the row that the calendar spinner has selected.
                    int iposindex = mCurCalendar.getColumnIndex("_id");
                    int calendarID = mCurCalendar.getInt(iposindex);
                    Uri resulturi = Uri.parse("content://calendarid");
                    cv.put("sourceUrl", 
                            ContentUris.withAppendedId(resulturi, calendarID).toString());
                    /*because the calendar id is maybe changed,we save the anchor:0 */
                    if(mOldCalendarID != calendarID)
                        cv.put("last_anchor",0);
                }
                // As with contacts, this only updates an existing ds_type 2 row of the profile.
                int u2 = getContentResolver().update(SyncDB.ProfileDSConfig.CONTENT_URI, cv,
                        "profileid" + "=" + profileID + " and " +
                        "ds_type" + "=" + 2,null);
                if(u2 > 0)
                    Log.d("ProfileEditor", "profile for calendar is updated in DS Config table");
                else
                    Log.d("ProfileEditor", "profile for calendar update failed in DS Config table");
            }
        }
        // Reached even when the update or insert changed nothing; only missing fields and name
        // clashes return early.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
