/*
 * Looks up the device's Google accounts and, when there are none, opens SigninAlert in a new task
 * and stops. Otherwise it takes the first account, finds that account's first calendar with access
 * level 500 or more, and writes that calendar's content URI as sourceUrl into the DS config row
 * for profile 1 and ds_type 2, with last_anchor set to 0. When the starting intent carries SyncSrc
 * equal to "SAN", a copy of that intent is sent to SyncService. initLocalSyncSetting is the only
 * public entry point and uses the Context given to the constructor.
 */
package com.motorola.android.syncml.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Calendar;
import android.util.Log;

import com.motorola.android.syncml.interfaces.SyncEngineDefs;

import java.util.ArrayList;
import java.util.List;

/****************************************************
* Class to make some initial settings,
* initialize the events default profile
*****************************************************/
public class LocalSettingUtil {

	private static final String TAG="LocalSettingUtil";
	/**
	 * Appended to the account filter so that only calendars with an access level of at least 500
	 * are considered.
	 */
	private static final String QUERY = "access_level>=500";

	/**
	 * Combined with ds_type=2 to pick the one DS config row that this class updates.
	 */
	private long profileID = 1;  //profile id

	private List<String> mAccountNames = null;
	private Uri mCalendarUri = null;
	private Context mContext = null;
	
	public LocalSettingUtil(Context context){
		mContext = context;
	}
	
	/********************************************************
	* get the all the account information from Gmail
	* setup the default Gmail Calendar account information
	* @param   intent : the intent that started the setting
	*********************************************************/
	public void initLocalSyncSetting(Intent intent){
		mAccountNames = loadAccounts();

		// An empty list is handled the same way as null.
		if (mAccountNames == null || mAccountNames.size()<1){
			//if no Gmail account we show the sign-in alert
			Intent newIntent = new Intent();
			newIntent.setAction("android.intent.action.MAIN");
			newIntent.setClass(mContext,SigninAlert.class);
			// Starting an activity from a Context that is not an Activity needs this flag.
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(newIntent);
			
			return ;
		}

		// Only the first account is used, and any others are ignored.
		setCalendarInfo(mAccountNames.get(0));
		//Initialize a local sync session
		String from = intent.getStringExtra("SyncSrc");
		 if (from!=null && from.equals("SAN")) {
			 Log.d(TAG, "This is from SAN package");
			 // The copy keeps the action and extras, including SyncSrc; only the target component
			 // changes to SyncService.
			 Intent localSyncIntent = new Intent(intent);
			 localSyncIntent.setClass(mContext,SyncService.class);			 
			 mContext.startService(localSyncIntent); 
		 }
	}
	
	/********************************************************
	 * check all the account from the Android system
	 * @return  Account name list
	 *********************************************************/
	private List<String> loadAccounts(){
		Log.d(TAG,"Load Gmail accounts!");
		// The types are tried in this order, and the first type that returns a non-empty array
		// wins, so "com.google" accounts are read only when there are no "com.google.GAIA"
		// accounts.
		String[] accountTypes = {
				"com.google.GAIA",
				"com.google"
		};

		List<String> retAccountsNames = new ArrayList<String>();

		Account[] allAccounts = null;
		int len = accountTypes.length;
		AccountManager am = (AccountManager) mContext.getSystemService(Context.ACCOUNT_SERVICE);
		for(int i=0; i<len; i++) {
			// Each pass overwrites allAccounts, so when no type has accounts, it holds the result
			// of the last lookup.
			allAccounts = am.getAccountsByType(accountTypes[i]);
			if((allAccounts != null) && (allAccounts.length > 0)) {
				break;
			}
		}
		Log.d(TAG,"Account number "+allAccounts.length);
		// An empty array gives an empty list, not null.
		if(allAccounts != null) {
			for (int j=0; j<allAccounts.length; j++) {
				Log.d(TAG,"Account "+j+" name "+allAccounts[j].name);
				retAccountsNames.add(allAccounts[j].name);
			}
			return retAccountsNames;
		} else {
			return null;
		}
	}

	/****************************************************************
	 * setup the default calendar information
	 * @param   String : account name
	 * @return  void   : no return information
	***************************************************************/
	private void setCalendarInfo(String account){
		// A null account leaves the DS config unchanged.
		if(account == null) return;
		
		// The ? is bound to the account name from the selection arguments, not joined into the SQL
		// text.
		String selection = "_sync_account = ? AND " + QUERY ;
		String[] projection = new String[]{
				"_id"
		};

		Cursor calendarCursor = null;
		try {
			calendarCursor = mContext.getContentResolver().query(Calendar.Calendars.CONTENT_URI, 
					projection, selection, new String[]{account} , null);
			if(calendarCursor != null) {
				// Only the first matching row, in the provider's default order, is used; when
				// there is no matching calendar, nothing is written.
				if(calendarCursor.moveToFirst()) {
					//set the default calendar account profile
					int calendarID = calendarCursor.getInt(calendarCursor.getColumnIndex("_id"));
					// For example, calendar id 5 gives the Calendars content URI followed by "/5",
					// which LocalSyncSetting later reads back with ContentUris.parseId.
					Uri resultUri = ContentUris.withAppendedId(Calendar.Calendars.CONTENT_URI, calendarID);
					ContentValues values = new ContentValues();
					values.put("sourceUrl", resultUri.toString());
					values.put("last_anchor", 0);
					String profileQuery = "profileid=" + profileID + " and ds_type=2";				
					// Only existing rows are changed, and a count of 0 means that no row matched;
					// no insert is attempted.
					int updateCount = mContext.getContentResolver().update(
							SyncEngineDefs.SyncDB.ProfileDSConfig.CONTENT_URI, values, profileQuery, null);
					
					if(updateCount > 0)
						Log.d(TAG,"profile for calendar is updated in DS Config table");
					else
						Log.d(TAG,"profile for calendar update failed in DS Config table");
	
				}
			}
		} catch (Exception e) {
			// Any exception from the query or the update is printed and swallowed, so
			// initLocalSyncSetting still goes on to the SAN check.
			e.printStackTrace();
		} finally {
			// The cursor is closed on both the normal path and the exception path.
			if(calendarCursor != null) calendarCursor.close();
		}
	}
}
