/*
 * Activity that lets the user choose which Google account's calendar is bound to the calendar data
 * source (ds_type 2) of sync profile 1. onCreate loads the accounts, fills the two account
 * spinners, and reads the stored sourceUrl back from DS config so it can preselect the owning
 * account and the matching calendar. Choosing an account in the calendar account spinner runs a
 * new query into mCurCalendar, which backs calendarSpinner through a SimpleCursorAdapter.
 * resetCalendarsSpinner keeps mAccount and mCurCalendar in step. Save writes the chosen calendar's
 * URI back to DS config. After any menu choice, the starting intent is sent on to SyncService when
 * SyncSrc is "SAN".
 */
package com.motorola.android.syncml.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Calendar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.motorola.android.syncml.interfaces.SyncEngineDefs;

import java.util.ArrayList;
import java.util.List;

/****************************************************
* Class to make the local synchronization settings
*****************************************************/
public class LocalSyncSetting extends Activity{
	private static final String TAG="LocalSyncSetting";
	
	/**
	 * Its item positions match the row positions in mCurCalendar, which save and
	 * setCalendarSpinner rely on.
	 */
	private Spinner calendarSpinner = null;
	
	private long profileID = 1;  //profile id
	
	/**
	 * The account whose calendars mCurCalendar currently holds; it lets resetCalendarsSpinner skip
	 * a new query when the same account is chosen again.
	 */
	private String mAccount = null;
	private List<String> mAccountNames = null;
	/**
	 * Owned by this activity: it is closed before it is replaced and again in onDestroy.
	 */
	private Cursor mCurCalendar = null;
 	
	private static final String QUERY = "access_level>=500";

	private Spinner mConAccountSpinner = null;
	private Spinner mCalAccountSpinner = null;

	private SimpleCursorAdapter calendarAdapter = null;
	/**
	 * Parsed from the stored sourceUrl; save compares it with the chosen calendar to decide
	 * whether to reset last_anchor.
	 */
	private Uri mCalendarUri = null;

	private static final int SAVE = Menu.FIRST;
	private static final int CANCEL = Menu.FIRST + 1;
	
	/********************************************************
	* check all the account from Gmail
	* @return  Account name list
	*********************************************************/
	private List<String> loadAccounts(){
		Log.d(TAG,"Load Gmail accounts!");
		 String[] accountTypes = {
		 		"com.google.GAIA",
		 		"com.google"
		 };
	 
		List<String> retAccountsNames = new ArrayList<String>();		 
	 
        Account[] allAccounts = null;
        int len = accountTypes.length;
        // Uses the same lookup order as LocalSettingUtil.loadAccounts: the first type that returns
        // a non-empty array wins.
        AccountManager am = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        for(int i=0; i<len; i++) {
        	allAccounts = am.getAccountsByType(accountTypes[i]);
        	if((allAccounts != null) && (allAccounts.length > 0)) {
        		break;
        	}
        }
        Log.d(TAG,"Account number "+allAccounts.length);
        if(allAccounts != null) {
        	for (int j=0; j<allAccounts.length; j++) {
        		Log.d(TAG,"Account "+j+" name "+allAccounts[j].name);
        		retAccountsNames.add(allAccounts[j].name);
        	}
        	return retAccountsNames;
        }else {
            return null;
        }
	}
	
	/********************************************************
	 * reset the calendar list in the spinner
	 * @param   String      :account name
	 *********************************************************/	
	private void resetCalendarsSpinner(String accountname){
		Log.d(TAG,"Reset Calendar Spinner");	
		
		// Precondition: accountname must be non-null, because equals is called on it. When the
		// account is unchanged, the current cursor and adapter are kept.
		if(mAccount!=null && accountname.equals(mAccount))
			return;		
		
		mAccount = accountname;
		String selection = "_sync_account = ? AND " + QUERY ;
		String[] projection = new String[]{
				"_id",
				"displayName",
		};
		
		if(mCurCalendar != null) mCurCalendar.close();
		
		mCurCalendar = getContentResolver().query(Calendar.Calendars.CONTENT_URI, projection, selection,
				new String[]{mAccount} , null);
		
		// The adapter is created on the first call and later only gets the new cursor, so
		// calendarSpinner must already be found in onCreate before this runs.
		if(calendarAdapter == null){
			String[] from = new String[]{
					"displayName",
			};
			int[] to = new int[]{
					android.R.id.text1,
			};	
			calendarAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,
					mCurCalendar,from,to);
			calendarAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			calendarSpinner.setAdapter(calendarAdapter);
		}else{
			calendarAdapter.changeCursor(mCurCalendar);
		}
	}
	
	
	/********************************************************
	* setup the spinner about the Gmail account
	* @param   Uri : calendar uri
	* @return  String :        account name
	*********************************************************/
	private String setAccountSpinner(Uri calendarUri){
		Log.d(TAG,"Set Account Spinner");		
		
		// Without an account list, no account can be matched, so null is returned.
		if(mAccountNames == null) return null;
		
		String newaccount = null;
        int position = 0;
        
        //get the calendar source url, query the account from _sync_account
        String[] calendarProjection = new String[]{
        		"_sync_account",
        };        
        
        Cursor cur = getContentResolver().query(calendarUri, calendarProjection, null, null, null);
        
        if( cur != null){
        	if(cur.moveToFirst()){
        		int index = cur.getColumnIndex("_sync_account");
        		newaccount = cur.getString(index).toString();      		
        		// indexOf returns -1 when the stored calendar belongs to an account that is not on
        		// the device; null is then returned, and the calendar spinner is left unset.
        		position = mAccountNames.indexOf(newaccount);

        		if(position >= 0){
    				// The selection changes only when it differs from the current one.
    				if(position != mCalAccountSpinner.getSelectedItemPosition())
    					mCalAccountSpinner.setSelection(position);
    			}else
    				newaccount = null;
        	}
        	
        	cur.close();
        }
        
        return newaccount;
	}
	
	/********************************************************
	 * setup the spinner about the calendar list
	 * the calendar list belongs to the Gmail account list
	 * @param   String account name
	 * @param   Uri    calendar uri
	 * @return  void   No return
	 *********************************************************/
	private void setCalendarSpinner(String account,Uri calendarUri){
		Log.d(TAG,"Set Calendar Spinner");	
		
	    // Makes sure mCurCalendar holds this account's calendars before the scan below.
	    resetCalendarsSpinner(account);
	     
	    
	    if(mCurCalendar.moveToFirst()){	    	
	    	int index = mCurCalendar.getColumnIndex("_id");
        	int position = 0;    	
        	// Reads the trailing numeric segment of the URI; for example, a URI ending in "/5"
        	// gives 5.
        	long calendarID = ContentUris.parseId(calendarUri);
        	boolean find = false;
        	
        	// A linear scan in which position counts the rows passed. For example, with ids 3, 5
        	// and 9 and calendarID 5, position ends at 1, and that is also the spinner index.
        	do{
        		if(calendarID == mCurCalendar.getInt(index)){
        			find = true;
        			break;
        		}else
        			position++;        		
        		
        	}while(mCurCalendar.moveToNext());
        	
        	// When no row matches, the spinner keeps its current selection.
        	if(find) calendarSpinner.setSelection(position);	    	
	    }
	}
	
	
	/********************************************************
	* when destroy the activity and close the mCurCalendar
	********************************************************/
	@Override  
	public void onDestroy() {
		super.onDestroy(); 
		if(mCurCalendar != null) mCurCalendar.close();
	}
	
	/********************************************************
	* Initialize the activity, set the UI and account information
	* @param   icicle : saved instance state
	********************************************************/
	@Override
	public void onCreate(Bundle icicle) {  
	    super.onCreate(icicle);  
	    //setup the application UI
	    setContentView(R.layout.localsync_setting);	    
	    // The views must be found before loadCalendarInfo runs, because the reset and selection
	    // code uses these spinners.
	    mConAccountSpinner = (Spinner)findViewById(R.id.contactsAccountOption);
	    mCalAccountSpinner = (Spinner)findViewById(R.id.calendarAccountOption);
	    calendarSpinner = (Spinner)findViewById(R.id.calendarOption);
	    
	    //get all the account information from Gmail
	    mAccountNames = loadAccounts();
	    
		if (mAccountNames == null || mAccountNames.size()<1){			 
			//if no Gmail account we disable all the spinners
		    	mConAccountSpinner.setEnabled(false);
		    	mCalAccountSpinner.setEnabled(false);
		    	calendarSpinner.setEnabled(false);
		}else{			
	    	// The contacts account spinner is filled but stays disabled in both branches.
	    	mConAccountSpinner.setEnabled(false);			
	    	mCalAccountSpinner.setEnabled(true);
	    	calendarSpinner.setEnabled(true);
	    		    	
	    	ArrayAdapter<String> conAccountAdapter = new ArrayAdapter<String> (this, 
					android.R.layout.simple_spinner_item, mAccountNames);
			conAccountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
			mConAccountSpinner.setAdapter(conAccountAdapter);
			
	    	ArrayAdapter<String> calAccountAdapter = new ArrayAdapter<String> (this, 
					android.R.layout.simple_spinner_item, mAccountNames);
			calAccountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
			mCalAccountSpinner.setAdapter(calAccountAdapter);
			
			// The listener is attached before loadCalendarInfo, so the selection made there can
			// trigger resetCalendarsSpinner with an account that is already current.
			mCalAccountSpinner.setOnItemSelectedListener(mListener);
			
			loadCalendarInfo();
			
		}
	}	
	
	/********************************************************
	 * setup the calendar information
	 * check the DS_config table from the contents
	 * @return  void
	 *******************************************************/
	private void loadCalendarInfo(){
		Log.d(TAG,"Load calendar information!");
		// The same row that LocalSettingUtil writes.
		String where = "profileid=" + profileID + " AND ds_type=2";
		
		Cursor profileCursor =  this.getContentResolver().query(SyncEngineDefs.SyncDB.ProfileDSConfig.CONTENT_URI, 
				new String[]{"sourceUrl"}, where, null	,null);
		
		if(profileCursor != null){
			if(profileCursor.moveToFirst()){
			
				String sourceStr = profileCursor.getString(profileCursor.getColumnIndex(
							"sourceUrl")); 

				// A null or empty sourceUrl leaves both spinners at their defaults.
				if(!TextUtils.isEmpty(sourceStr)){
					mCalendarUri = Uri.parse(sourceStr);
									
					String account = setAccountSpinner(mCalendarUri);
					// The calendar is selected only when its account exists on the device.
					if(account != null)
						setCalendarSpinner(account,mCalendarUri); 
				}
			}
			profileCursor.close();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{   
		super.onCreateOptionsMenu(menu);
		Log.i(TAG,"onCreateMenu");
		menu.add(0, SAVE, 0, R.string.save_profile).setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, CANCEL, 0, R.string.cancel).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){	
		switch (item.getItemId()) {
		case SAVE:
			save();
			break; 
		case CANCEL:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
		
		Log.d(TAG,"Finish the Calendar setting!");
	    	    
	    // This runs after the switch for every item id, so a SAN-started sync is started after
	    // save, after cancel, and for any other item.
	    Intent intent = getIntent();
	    String from = intent.getStringExtra("SyncSrc");
	    if ( from!=null && from.equals("SAN")) {
	    	Log.d(TAG, "This is from SAN package");
	    	Intent localSyncIntent = new Intent(intent);
	    	localSyncIntent.setClass(this,SyncService.class);			 
	    	startService(localSyncIntent);	    				
	    } 
	       
		return super.onOptionsItemSelected(item);
	}
	
	private void save(){
		//commit the profile changes to the DS Config 
		if(mCurCalendar != null){		
			int index = mCurCalendar.getColumnIndex("_id");
			// The spinner position is used as the cursor row because the adapter is backed by
			// mCurCalendar. With no selection the position is -1, moveToPosition returns false,
			// and no update is made.
			if(index >= 0 && mCurCalendar.moveToPosition(calendarSpinner.getSelectedItemPosition())) {
				// The id is read from the row that the calendar spinner has selected.
				int calendarID = mCurCalendar.getInt(index);
				
				Uri resultUri = ContentUris.withAppendedId(Calendar.Calendars.CONTENT_URI, calendarID);
				
				ContentValues values = new ContentValues();
				values.put("sourceUrl", resultUri.toString());
				// For example, a stored URI ending in /5 and a chosen URI ending in /9 set
				// last_anchor to 0. With no stored URI, or the same calendar, last_anchor is left
				// as it is.
				if(mCalendarUri != null && !mCalendarUri.equals(resultUri))
					values.put("last_anchor", 0); //reset the last_anchor
				String profileQuery = "profileid=" + profileID + " and ds_type=2";				
				// Only an existing row is changed; no row is inserted.
				int updateCount = getContentResolver().update(SyncEngineDefs.SyncDB.ProfileDSConfig.CONTENT_URI,
						values, profileQuery, null);
				if(updateCount > 0)
					Log.d("ProfileEditor","profile for calendar is updated in DS Config table");
				else
					Log.d("ProfileEditor","profile for calendar update failed in DS Config table");
			}
		}
		
		// RESULT_OK is set even when nothing was written.
		setResult(RESULT_OK);
		finish();
	}
	
	private AdapterView.OnItemSelectedListener mListener = new AdapterView.OnItemSelectedListener(){
        @Override
        public void onItemSelected(AdapterView<?> parent,View view,int position,long id){
            if (mAccountNames != null) {
            	// The position maps into mAccountNames because this spinner's adapter wraps that
            	// same list.
            	resetCalendarsSpinner(mAccountNames.get(position));
            }        
        }

        @Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
}
