/*
 * Lists the SyncML profiles stored in the sync engine's content provider, lets the user create,
 * view, edit and delete them, start or cancel a sync, and read the last sync log. Long-pressing a
 * row builds a context menu and records that row's id and name, and the later menu actions work on
 * that recorded profile. Sync status codes from the engine arrive through mCallback, which passes
 * them to mRespHandler. That handler shows a status-bar notification and a toast when a sync
 * starts, and clears the notification with a success or failure toast when it ends. A
 * ContentObserver and the editor's result both reload the list whenever the profile table changes.
 */
package com.motorola.android.syncml.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.motorola.android.syncml.interfaces.ISyncEngineCallback;
import com.motorola.android.syncml.interfaces.SyncEngineDefs;

import java.util.Date;

public class SyncMain extends ListActivity {

	public static final String TAG = "SyncML";

	/**
	 * Mode number chosen from the start submenu. It is only set in onContextItemSelected and is
	 * then passed straight to handleSync.
	 */
	private int syncMode = -1; 

	private static final String NewLine = "\n";

	/**
	 * Id of the row whose context menu was last opened. Delete, edit, start, cancel and view log
	 * all act on this id, not on the menu info of the selected item.
	 */
	private int mCurrentProfileId;

	private String   mCurrentProfileName;	

	/**
	 * Created at the end of onCreate. onListItemClick and onCreateContextMenu use it without a
	 * null check.
	 */
	private SyncEngineWrapper  mSyncService = null;

	/**
	 * The same id is used to show and to cancel, so only one sync notification exists at a time
	 * and a new one replaces the old.
	 */
	public static int  NOTIFICATION_ID = R.drawable.sync_statusbar_icon;

	/**
	 * Stays null until the first showSyncNotification, so cancelSyncNotification does nothing
	 * before any sync has started.
	 */
	private NotificationManager mNotificationManager;

	private Notification mNotification;

	private final static int VIEW_SYNC_LOG_MESSAGE = 1;

	private final static int PROFILE_DELETE_CONFIRM_MESSAGE = 2;

	/**
	 * Request code for ProfileEditor, matched in onActivityResult to reload the list.
	 */
	private final static int PROFILE_EDITOR = 10;

	/**
	 * Item ids shared by the options menu and the context menu. The context menu uses 2 to 9, and
	 * the two selection handlers dispatch on these values.
	 */
	public static final int MENU_PROFILE_NEW              = 1;
	public static final int MENU_PROFILE_DELETE           = 2;
	public static final int MENU_PROFILE_EDIT             = 3;	
	public static final int MENU_PROFILE_START            = 4;
	public static final int MENU_PROFILE_START_NORMAL     = 5;
	public static final int MENU_PROFILE_START_BACKUP     = 6;
	public static final int MENU_PROFILE_START_RESTORE    = 7;
	public static final int MENU_PROFILE_CANCEL           = 8;			
	public static final int MENU_PROFILE_VIEW_LOG         = 9;
	public static final int MENU_LOCALSYNC_SETTING        = 10;
	
	/**
	 * Packs each engine response into a Message: what is the status code, arg1 is the profile id
	 * and obj is the value text. Handling is deferred to mRespHandler, so UI work runs on that
	 * handler's thread.
	 */
	private ISyncEngineCallback mCallback = new ISyncEngineCallback.Stub() {
		public void onSyncResponse(int profileId, int msg, String val) {		
			Log.i(TAG, "message responsed: [" + msg + "]" 
					+   (val.length() == 0 ? (""):(" value = " + val)));

			Message message = new Message();
			message.what = msg;
			message.arg1 = profileId;
			message.obj = val;
			mRespHandler.sendMessage(message);	
		}        
	};

	/**
	 * Built with the no-argument Handler constructor while the activity is constructed, so it is
	 * bound to that thread's Looper and can safely touch views and show toasts.
	 */
	private final Handler mRespHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			String failedStatusCode;

			int profileId = msg.arg1;

			// Responses without a valid profile are ignored
			if (profileId > 0) {
			// Only 300 starts the notification. 200 ends a sync as success, and 302, 1000, 911 and
			// 10001 end it as failure. Every other code is only logged or ignored, so it leaves
			// the notification in place.
			switch(msg.what){
			// Progress codes that need no UI change are dropped silently.
			case 307:
			case 308:
			case 309:
			case 311:
			case 313:
				break;
			case 300:
				Log.i(TAG, "##############################");
				Log.i(TAG, "Sync Started");

				syncStarted(profileId);
				break;

			case 200:
				Log.i(TAG, "Sync Success");
				syncEnded(profileId, true);
				break;

			// The status code text is only logged; the user sees the same generic failure toast as
			// for the other failure codes.
			case 302:
				Log.i(TAG, "Sync Failed");
				if (msg.obj instanceof String)
				{
					failedStatusCode = (String)msg.obj;	        	

					Log.i(TAG, "Failed Status Code [" + failedStatusCode + "]");
				}
				syncEnded(profileId, false);
				break;

			case 1000:
				Log.i(TAG, "Http Connection Failed");

				if (msg.obj instanceof String)
				{
					failedStatusCode = (String)msg.obj;

					Log.e(TAG, "Failed Status Code [ " + failedStatusCode + " ]\n");
				}
				syncEnded(profileId, false);
				break;

			case 314:
			case 315:
				if (msg.obj instanceof String)
				{
					String notifyText = (String)msg.obj;	        	

					Log.i(TAG, notifyText);
				}
				break;

			case 310:
				Log.i(TAG, "Started receiving Modification...\n");
				break;

			case 312:
				Log.i(TAG, "Started sending Modification...\n");
				break;

			// A sync with nothing to transfer is still reported as a failure. For example, a
			// message with what 911 and arg1 3 shows profile 3's "failed" toast and removes the
			// notification.
			case 911:
				Log.i(TAG, "Nothing to Sync");
				syncEnded(profileId, false);
				break;

			case 10001:
				Log.i(TAG, "Sync canceld on user request");
				syncEnded(profileId, false);
				break;

			default:	    
				Log.i(TAG, "What for default Message ["+ msg.what + "]");
				break;	 

			}
			}
		}
	};  

	/**
	 * The observer's Handler is created in the field initializer, so onChange runs on the
	 * activity's thread. deleteProfile and onActivityResult also call loadProfiles themselves, so
	 * one change can reload the list more than once.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfUpdate)
		{     
			Log.i(TAG, "Profile Database Changed");
			loadProfiles();
		}

		@Override
		public boolean deliverSelfNotifications()
		{
			return true;
		}        
	};   

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");	    	

		// The list is loaded before the observer is registered, and the engine wrapper is created
		// last, after the list exists.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_list);

		// Routes long presses on list rows to onCreateContextMenu below.
		getListView().setOnCreateContextMenuListener(this);

		loadProfiles();        

		// With notifyForDescendants set to true, changes to a single profile URI (the base URI
		// plus an id) also trigger a reload.
		getContentResolver().registerContentObserver(SyncEngineDefs.SyncDB.Profiles.CONTENT_URI, true, mObserver);

		mSyncService = new SyncEngineWrapper(this, mCallback);

	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop()");	  	    	

		super.onStop();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause()");	  	    	

		super.onPause();
	}

	@Override
	protected void onRestart() {
		Log.i(TAG, "onRestart()");	  	    	

		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()");	  	    	

		super.onResume();
	}




	@Override
	protected void onStart() {
		Log.i(TAG, "onStart()");	

		super.onStart();
	}

	@Override
	protected void onDestroy() {	
		super.onDestroy();

		// Removes a sync notification that would otherwise stay in the status bar after the
		// activity is gone.
		cancelSyncNotification();

		// Balances the registration in onCreate; without it the resolver would keep the observer,
		// and with it this activity.
		getContentResolver().unregisterContentObserver(mObserver);
		Log.i(TAG, "onDestroy()");

		if (mSyncService != null) {
			Log.i(TAG, "clearSyncEnvironment() in onDestroy()");
			mSyncService.clearSyncEnvironment();					
		}

	}

	/**
	 * Opens the read-only profile view only when the engine reports status -1 for the row's _id.
	 * Tapping a profile with any other status does nothing.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int status = mSyncService.getProfileStatus((int)id);
		if (status == -1) {
			Intent editIntent = new Intent(this, ViewProfileActivity.class);
			Uri profileUri = ContentUris.withAppendedId(SyncEngineDefs.SyncDB.Profiles.CONTENT_URI, id);
			editIntent.setData(profileUri);
			startActivity(editIntent);
		}      
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
       
        try {
             // A failed cast logs and returns false; after that, every item, including unknown
             // ids, returns true.
             info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return false;
        }
        switch (item.getItemId()) {
        case MENU_PROFILE_DELETE:
        	// The profile is deleted only if the user presses OK; Cancel just closes the dialog.
        	new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getString(R.string.profile_delete))
            .setMessage(getString(R.string.profile_to_be_deleted))
            .setPositiveButton(android.R.string.ok, 
            	new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichBUtton) {
				            deleteProfile();
				        }
            	})
             .setNegativeButton(android.R.string.cancel, 
            	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
            	})
            .create()
            .show();            
            break;
        
        case (MENU_PROFILE_EDIT) :
            // Opens the editor on the recorded profile's URI for a result; RESULT_OK makes
            // onActivityResult reload the list.
            Intent editIntent = new Intent(this, ProfileEditor.class);
		    Uri profileUri = ContentUris.withAppendedId(SyncEngineDefs.SyncDB.Profiles.CONTENT_URI, mCurrentProfileId);
		    editIntent.setData(profileUri);
		    
		    startActivityForResult(editIntent, PROFILE_EDITOR);
            break;
          	    
        // The three start options differ only in the mode number passed on; each one passes 1 as
        // the data source type.
        case (MENU_PROFILE_START_NORMAL):
        	syncMode = 200;
        	handleSync(mCurrentProfileId, null, syncMode, 1);        	
            break; 

        case (MENU_PROFILE_START_BACKUP):
        	syncMode = 203;
        	handleSync(mCurrentProfileId, null, syncMode, 1);
        	break;

        case (MENU_PROFILE_START_RESTORE):
        	syncMode = 205;
        	handleSync(mCurrentProfileId, null, syncMode, 1);
        	break;

        case MENU_PROFILE_CANCEL:
        	cancelSync();
        	break;
        
        case (MENU_PROFILE_VIEW_LOG) :
        	// The log text is built by synchronous provider queries in getSyncLog before the
        	// dialog is shown.
        	new AlertDialog.Builder(this)
        	.setIcon(android.R.drawable.ic_dialog_alert)
        	.setTitle(R.string.synclog)
        	.setMessage(getSyncLog(mCurrentProfileId))
        	.setPositiveButton(android.R.string.ok, 
        			new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        		}
        	})
        	.create()
        	.show();
        	break;       
        default:
            break;
        }       
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      
    	super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info;
        
        try {
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }
        // Stored before the cursor check, so this id is updated even when no menu items are added.
        mCurrentProfileId = (int) info.id;
        
        // The adapter returns its cursor moved to the pressed row, so the name is read from that
        // row.
        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);        
        
        if(cursor != null) {
        	mCurrentProfileName = cursor.getString(cursor.getColumnIndex("profilename"));
        	        
        	menu.setHeaderTitle(mCurrentProfileName);

            // Status -1 gets delete, edit and, unless airplane mode is on, the start submenu. Any
            // other status gets only cancel. View log is added in both cases.
            int status = mSyncService.getProfileStatus((int) info.id);
            if(status == -1) {
                menu.add(0, MENU_PROFILE_DELETE, 0, R.string.menu_delete);
                menu.add(0, MENU_PROFILE_EDIT, 0, R.string.menu_edit);
                if (!SyncUtils.isAirplaneModeOn(this)) {
                    SubMenu syncOpMenu = menu.addSubMenu(1, MENU_PROFILE_START, 
                          0, R.string.menu_start);
                   syncOpMenu.add(1, MENU_PROFILE_START_NORMAL, 0, R.string.menu_start_normal);  	                	      	
                   syncOpMenu.add(1, MENU_PROFILE_START_BACKUP, 0, R.string.menu_start_backup);    	      	        
                   syncOpMenu.add(1, MENU_PROFILE_START_RESTORE, 0, R.string.menu_start_restore);
                }
           } else {
                menu.add(0, MENU_PROFILE_CANCEL, 0, R.string.menu_cancel);              
            }
            menu.add(0, MENU_PROFILE_VIEW_LOG, 0, R.string.menu_view_log);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the new-profile item is added here.
		menu.add(0, MENU_PROFILE_NEW, 0, R.string.menu_insert)
		.setIcon(android.R.drawable.ic_menu_add);	    	
		return super.onCreateOptionsMenu(menu);	    	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bProcessed = false;

		switch (item.getItemId()) {
		case (MENU_PROFILE_NEW):
			// Starting the editor without a data URI asks it for a new profile instead of an
			// existing one.
			Intent i = new Intent(this, ProfileEditor.class);
			startActivityForResult(i, PROFILE_EDITOR);
			bProcessed = true;
			break;

		case (MENU_LOCALSYNC_SETTING):
			Intent ls = new Intent(this, LocalSyncSetting.class);
			startActivity(ls);
			bProcessed = true;
			break;

		default:
			bProcessed = super.onOptionsItemSelected(item);
		}
		return bProcessed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	    	
		switch (requestCode) {	    	
		case (PROFILE_EDITOR):
			// Cancelled edits leave the list as it is.
			if (resultCode == RESULT_OK) {
				Log.i(TAG, "onActivityResult Return RESULT_OK");
				loadProfiles();
			} 	    		
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadProfiles() {  
		// Only profiles with sync_type 0 are listed.
		String where = "sync_type=0";
		Cursor cur = getContentResolver().query(SyncEngineDefs.SyncDB.Profiles.CONTENT_URI,
				new String[] {"_id", 
				"profilename",
				"serverurl"  },
				where,
				null, 
				null);		        

		if (cur != null) {		   
			// A managed cursor is deactivated, requeried and closed with the activity's lifecycle,
			// so it is not closed here.
			startManagingCursor(cur);		   	               	        
			String[] from = new String[] { "profilename",
					"serverurl" };		    

			// Each call builds a new adapter that replaces the old one. If the query returns null,
			// the previous list stays. The _id column is required by CursorAdapter and supplies
			// the id passed to the click and menu handlers.
			SimpleCursorAdapter profiles = new SimpleCursorAdapter(this,  
					android.R.layout.simple_list_item_2, cur, from,
					new int[] { android.R.id.text1, android.R.id.text2 });	    	
			setListAdapter(profiles);	    	
		}
	}


	/**
	 * Passes null for the session id and 1 for the fourth argument. Start, end and failure of the
	 * run come back later as codes through mCallback.
	 */
	private void handleSync(int profileId, String sessionId, int mode,  int dsType){
		Log.w(TAG, "to sync " + profileId);      	
		mSyncService.startSync(profileId, null, mode, 1, dsType); 
	}

	private void cancelSync() {
		// Acts on the profile whose context menu was last opened.
		mSyncService.cancelSync(mCurrentProfileId);
	}

	private void deleteProfile() {
		Uri profileUri = ContentUris.withAppendedId(SyncEngineDefs.SyncDB.Profiles.CONTENT_URI, mCurrentProfileId);
		int nRet = getContentResolver().delete(profileUri, null, null);
		// Exactly one deleted row counts as success; any other count is only logged.
		if(nRet == 1){
			Log.i(TAG, "Profile "+profileUri+"deleted!");
			loadProfiles();
		}else{
			Log.i(TAG, "Failed to delete profile!");
		}
	}    


	/**
	 * Returns an empty string when the query fails or no log row exists for the profile. Only the
	 * first row is read, and since no sort order is given, the provider decides which row that is.
	 */
	private String getSyncLog(long profileID) {
		Log.d(TAG, "getSyncLog() profileID = " + profileID);
		
		StringBuilder sb = new StringBuilder();
		
		// The id is a number, so it is concatenated into the selection string instead of being
		// bound as an argument.
		final String selection = "profileid" + 
		"=" + profileID;

		Cursor pc = getContentResolver().query(SyncEngineDefs.SyncDB.SyncLog.CONTENT_URI,
				new String[] {"start_timestamp", 
				"end_timestamp",
				"result"},
				selection,
				null,
				null);
		
		
		if(pc != null && pc.moveToFirst()) {
			int result = pc.getInt(pc.getColumnIndex("result"));

			long _startTime = pc.getLong(pc.getColumnIndex("start_timestamp"));
			long _endTime   = pc.getLong(pc.getColumnIndex("end_timestamp"));

			// Date.toString formats the stored millisecond timestamps in the device's default time
			// zone.
			Date date = new Date(_startTime);
			String startTime = date.toString();
			date=new Date(_endTime);
			String endTime = date.toString();				

			// Closed as soon as the three values are read, because the text below needs nothing
			// more from it.
			pc.close();

			// A result of 0 means the profile never synced, 200 adds times and per-source counts,
			// and anything else is a failure. For example, 407 gives the failure line, a newline,
			// then the invalid-credential text, the error-code label and "407".
			if(result == 0) {
				sb.append(getText(R.string.never_sync));     			
			} else if (result == 200) {		
				sb.append(getText(R.string.sync_succeed)).append(NewLine);

				sb.append(getText(R.string.started)).append(startTime).append(NewLine);

				sb.append(getText(R.string.ended)).append(endTime).append(NewLine);

				sb.append(getSyncLogDetail(profileID));		          
			} else {
				sb.append(getText(R.string.sync_failed));
				sb.append(NewLine);
				switch(result){				
				case 401:
				case 407:      				
					sb.append(getText(R.string.invalid_credential));
					sb.append(getText(R.string.error_code));
					sb.append(result);
					break;

				case 1000:      				
					sb.append(getText(R.string.http_failure));		 					
					break;		
					
				case 10001:
					sb.append(getText(R.string.cancel_by_user));
					break;
									
				// Other failure codes show only the "sync failed" line.
				default:      				
					break;      		
				}
			}
		} else if (pc != null) {
			pc.close();
		}

		return sb.toString();
	}

	/**
	 * Builds one block per data-source log row for the profile. Each row triggers another query
	 * through getDataSrcType, and only type 1 (contacts strings) and type 2 (calendar strings) add
	 * lines. With no matching rows, only the header line is returned.
	 */
	private String getSyncLogDetail(long profileID) {			

		Cursor cur = getContentResolver().query(SyncEngineDefs.SyncDB.SyncDSLog.CONTENT_URI,
				new String[] {"local_uri", 
				"added_to_client", 
				"updated_on_client", 
				"deleted_from_client", 
				"added_to_server",
				"updated_on_server", 
				"deleted_from_server"}, 
				"profileid" + "=" + profileID, null, null);


		final StringBuilder sb = new StringBuilder();
		sb.append(getText(R.string.sync_log)).append(NewLine);

		if (cur != null) {
			if (cur.moveToFirst()) {
			do {    				
				String localURI = cur.getString(cur.getColumnIndex("local_uri"));				
				int dsType = getDataSrcType(profileID, localURI);

				int p_add = cur.getInt(cur.getColumnIndex("added_to_client"));
				int p_upd = cur.getInt(cur.getColumnIndex("updated_on_client"));
				int p_del = cur.getInt(cur.getColumnIndex("deleted_from_client"));

				int s_add = cur.getInt(cur.getColumnIndex("added_to_server"));
				int s_upd = cur.getInt(cur.getColumnIndex("updated_on_server"));
				int s_del = cur.getInt(cur.getColumnIndex("deleted_from_server"));

				// Counts are printed as pairs: phone then server for adds, then updates, then
				// deletes.
				if (dsType == 1) {
					sb.append(p_add).append(getText(R.string.contactsAdd2phone)).append(NewLine);
					sb.append(s_add).append(getText(R.string.contactsAdd2server)).append(NewLine);

					sb.append(p_upd).append(getText(R.string.contactsUpdate2phone)).append(NewLine);
					sb.append(s_upd).append(getText(R.string.contactsUpdate2Server)).append(NewLine);				

					sb.append(p_del).append(getText(R.string.contactsDeleteFromPhone)).append(NewLine);
					sb.append(s_del).append(getText(R.string.contactsDeleteFromServer)).append(NewLine);       			
				} else if (dsType == 2) {  				  				
					sb.append(p_add).append(getText(R.string.calendarAdd2phone)).append(NewLine);
					sb.append(s_add).append(getText(R.string.calendarAdd2server)).append(NewLine);							

					sb.append(p_upd).append(getText(R.string.calendarUpdate2phone)).append(NewLine);
					sb.append(s_upd).append(getText(R.string.calendarUpdate2Server)).append(NewLine);				

					sb.append(p_del).append(getText(R.string.calendarDeleteFromPhone)).append(NewLine);
					sb.append(s_del).append(getText(R.string.calendarDeleteFromServer)).append(NewLine);
				}		        	
			} while (cur.moveToNext());
			}
			// Closed whether or not any rows were read.
			cur.close();
		}

		return sb.toString();
	}

	/**
	 * Looks up the ds_type for the given profile and source URL, and returns -1 when the query
	 * fails or nothing matches.
	 */
	private int getDataSrcType(long profileID, String localURI) {
		int dsType = -1;

		String sSelection = "profileid" + "=" + profileID + " and " + 
		"sourceUrl" + "=?";

		Cursor c = getContentResolver().query(SyncEngineDefs.SyncDB.ProfileDSConfig.CONTENT_URI, 
				new String[] {"ds_type"},
				sSelection, new String[] {String.valueOf(localURI)}, null);       

		if (c != null && c.moveToFirst()) {
			dsType = c.getInt(c.getColumnIndex("ds_type"));
			c.close();
		} else if (c != null) {
			c.close();
		}
		return dsType;        
	}

	/**
	 * If the profile name cannot be found, nothing is shown, not even the notification.
	 */
	private void syncStarted(int profileId) {
	    String profileName = SyncUtils.getProfileNameById(this, profileId);
	    
		if (profileName != null) {
	        Log.i(TAG, "Current Thread Id = " + Thread.currentThread().getId());
	        Log.w(TAG, "start sync " + profileName); 	  
	        
	        showSyncNotification();
	        
	        Toast.makeText(this, profileName + " " + getText(R.string.sync_start), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void syncEnded(int profileId, boolean bSucceed) {
	    // The notification is cancelled before the name lookup, so it is removed even if the
	    // lookup fails.
	    cancelSyncNotification();	    
	    
	    String profileName = SyncUtils.getProfileNameById(this, profileId);
	    Log.w(TAG, profileName + "sync ended"); 				
	    // Success uses a short toast and failure a long one.
	    if (bSucceed) {
		    Toast.makeText(this, 
		    		profileName + " " +    		      
					getText(R.string.sync_succeed), 
					Toast.LENGTH_SHORT).show();
	    } else {
		    Toast.makeText(this, 
		    		profileName + " " +    		      
					getText(R.string.sync_failed), 
					Toast.LENGTH_LONG).show();
	    }
	}
	
	private void cancelSyncNotification(){	    
	    if (mNotificationManager != null) {
	    	Log.i(TAG, "sync notification Cancel");
	    	mNotificationManager.cancel(NOTIFICATION_ID);	    	
	    }	    		
	}
	
	private void showSyncNotification() {
		// The manager is fetched again on every show, and this assignment also enables
		// cancelSyncNotification.
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotification = new Notification();
        
        // Set the icon and scrolling text
        mNotification.icon = R.drawable.sync_statusbar_icon;
        mNotification.tickerText = getText(R.string.sync_in_process);
        
        Intent notificationIntent = new Intent(this, SyncMain.class);
        // SINGLE_TOP makes a tap on the notification reuse this activity when it is already on
        // top, instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // The PendingIntent to launch our activity if the user selects
        // this notification
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Set the info for the views that show in the notification panel.
        mNotification.setLatestEventInfo(this, getText(R.string.sync_svc),
                getText(R.string.sync_in_process), contentIntent);
        
        Log.i(TAG, "sync notification Show");
        
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);           
	}  
		
}
