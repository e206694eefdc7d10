/*
 * Keeps automatic and scheduled sync in step with the profile database for as long as the service
 * runs. onCreate registers a content observer on profiles, a receiver for profile-change
 * broadcasts and an airplane-mode receiver, and onDestroy removes all three. Every onStart and
 * every profile change starts a thread that runs mTask under mLock. mTask rebuilds schedules for
 * profiles that have a schedule type, then drops and re-registers per-data-source observers
 * through SyncEngineWrapper. Change broadcasts run checkAndSync, which starts SyncService for each
 * auto-sync profile that has an enabled source, and turning airplane mode on cancels sync through
 * the wrapper.
 */
package com.motorola.android.syncml.ui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Calendar;
import android.provider.Contacts;
import android.util.Log;

import com.motorola.android.syncml.interfaces.SyncEngineDefs;

public class ScheduleService extends Service {

    private static final String TAG = "SchedleService";
    /**
     * Serialises whole mTask runs. Threads started by onStart and by profile changes can overlap,
     * and the reschedule, deregister and register steps must not interleave.
     */
    private Object mLock = new Object();

    private static final String CONTACT_DATASOURCE = "Contact";
    private static final String CALENDAR_DATASOURCE = "Calendar";
    private static final String NOTE_DATASOURCE = "Note";
    
    /**
     * These flags record which observers are registered with the engine. They are shared by all
     * profiles, so each source type is registered once, under whichever profile is met first.
     */
    private boolean mContactObserved = false;
    private boolean mCalendarObserved = false;
    private boolean mNoteObserved = false;

    /**
     * Sent as the SyncMode extra by checkAndSync; this class never changes it.
     */
    private int mSyncMode = 202;

    /**
     * Created in onCreate. The receivers and mTask call it without a null check, so they rely on
     * onCreate having run.
     */
    private SyncEngineWrapper se = null;

	/** This receiver is registered only while the service runs. */ 
	private DataOnchangeReceiver dcReceiver = new DataOnchangeReceiver();
	private class DataOnchangeReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        Log.i(TAG, "DataOnchangeReceiver::onReceive()..with Intent Action ="+action);
	        // The extras are fetched but not used; every matching broadcast leads to the same full
	        // scan in checkAndSync on the main thread.
	        intent.getExtras();	
	        checkAndSync();
	    }
	};
	
	private AirplaneModeChangeReceiver amReceiver = new AirplaneModeChangeReceiver();
	private class AirplaneModeChangeReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        Log.i(TAG, "AirplaneModeChangeReceiver::onReceive()..with Intent Action ="+action);
	        // A state of true means airplane mode was just switched on. Switching it off is only
	        // logged.
	        boolean bAirplaneMode = intent.getExtras().getBoolean("state");
	        if (bAirplaneMode) {
	        	Log.i(TAG, "in Airplane Mode now, cancelling all running Sync job including in Q");
	        	se.cancelSync(0);
	        }
	    }
	};
	
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind()");
        // Binding is not supported; the service is only ever started.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate() of Schedule Service");
        // Passing true also delivers changes to individual profile rows beneath the URI to
        // mObserver.
        getContentResolver().registerContentObserver(SyncEngineDefs.SyncDB.Profiles.CONTENT_URI, true, mObserver);
        se = new SyncEngineWrapper(this, null);
        
        IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.motorola.android.syncml.interfaces.RECEIVE_DATABASE_CHANGE");
		
		try {
			// If the wildcard type is rejected, the exception is only printed and the receiver is
			// registered with the action alone.
			intentFilter.addDataType("com.motorola.android.syncml.interfaces.profiles/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			e.printStackTrace();
		}
		Log.w(TAG, "registerReceiver DataOnchangeReceiver");
		this.registerReceiver(dcReceiver, intentFilter);
		
		
		IntentFilter airplanemodeFilter = new IntentFilter ();
		airplanemodeFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		Log.w(TAG, "registerReceiver AirplaneModeChangeReceiver");
		this.registerReceiver(amReceiver, airplanemodeFilter);			
    }

    /**
     * Starts SyncService at most once per auto_sync=1 profile, whatever number of enabled sources
     * it has. For example, a profile with id 5 and two enabled sources yields one start with
     * ProfileID 5 and SyncMode 202.
     */
    private synchronized void checkAndSync()
    {
    	Cursor cur = getContentResolver().query(SyncEngineDefs.SyncDB.Profiles.CONTENT_URI,
			new String[] {
						"_id"
					},
					"auto_sync=1",
					null, null);

		if(cur != null && cur.getCount() > 0)
	    {
	    	cur.moveToFirst();
	    	do{
	    		int id = cur.getInt(cur.getColumnIndex("_id"));
	    		Cursor iCur = getContentResolver().query(SyncEngineDefs.SyncDB.ProfileDSConfig.CONTENT_URI,
	    			new String[] {
    							"ds_type"
	    						},
    							"enable_sync=1 and profileid=" + id,
    							null, null);
	    		// Only the row count matters here; the ds_type values are never read.
	    		if(iCur != null && iCur.getCount() > 0 ){
	    			iCur.moveToFirst();
	    				Intent myIntent =new Intent();
    					myIntent.setClass(ScheduleService.this, SyncService.class);
    					Bundle bundle = new Bundle();
    					bundle.putInt("SyncMode", mSyncMode);
    					bundle.putInt("ProfileID", id);
    					myIntent.putExtras(bundle);
    					startService(myIntent);

					iCur.close();
	    		}
	    		else if (iCur != null)
	    			iCur.close();
	    	}while(cur.moveToNext());
	    	cur.close();
	    }
	    else if (cur != null)
	    	cur.close();
    }
    
    
    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mObserver);
        unregisterReceiver(dcReceiver);
        unregisterReceiver(amReceiver);
    }

    @Override
    public void onRebind(Intent intent)
    {
        Log.i(TAG, "onRebind()");
        super.onRebind(intent);
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        Log.i(TAG, "onStart()");
        super.onStart(intent, startId);
        // A new thread per start keeps provider queries off the main thread. Overlapping threads
        // wait on mLock.
        Thread thr = new Thread(null, mTask, "ScheduleSync Service");
        thr.start();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.i(TAG, "onUnbind()");
        return super.onUnbind(intent);

    }

    private synchronized void rescheduleSync()
    {
        // Only profiles whose schedule_type is not 0 are passed on, each with its id and type, to
        // SyncUtils.createScheduleSync.
        Cursor cur = getContentResolver().query(
            SyncEngineDefs.SyncDB.Profiles.CONTENT_URI, new String[] {
                "_id", "schedule_type"
        }, "schedule_type!=0", null, null);

        if (cur != null && cur.getCount() > 0)
        {
            cur.moveToFirst();
            do
            {
                int id = cur.getInt(cur.getColumnIndex("_id"));
                int scheduleType = cur.getInt(cur.getColumnIndex("schedule_type"));
                SyncUtils.createScheduleSync(this, id, scheduleType);

            } while (cur.moveToNext());

            cur.close();
        }
    }

    Runnable mTask = new Runnable() {
        public void run()
        {
            synchronized (mLock)
            {
                // Deregistering first clears every flag, so registration starts again from the
                // current database. Without that step, sources that were disabled would keep their
                // observers and no new profile could claim a type.
                rescheduleSync();
                deregisterContentObservers();
                registerContentObservers();
            }
        }
    };

    private synchronized void registerContentObservers()
    {
        // check the ds types of this profile
        Cursor cur = getContentResolver().query(
            SyncEngineDefs.SyncDB.Profiles.CONTENT_URI, new String[] {
                "_id"
        }, "auto_sync=1", null, null);

        if (cur != null && cur.getCount() > 0)
        {
            cur.moveToFirst();
            do
            {
                int id = cur.getInt(cur.getColumnIndex("_id"));
                // The profile id is bound as an argument here, whereas checkAndSync builds the
                // same filter by string concatenation.
                Cursor iCur = getContentResolver().query(
                    SyncEngineDefs.SyncDB.ProfileDSConfig.CONTENT_URI, new String[] {
                        "ds_type"
                }, "enable_sync=1 and profileid=?", new String[] {String.valueOf(id)}, null);
                if (iCur != null && iCur.getCount() > 0)
                {
                    iCur.moveToFirst();
                    do
                    {
                    	//Register Content Observers only for the enabled datasources
	                    int dataSrcType = iCur.getInt(iCur.getColumnIndex("ds_type"));
	                    // Type 1 watches the contacts People URI and type 2 the calendar Events
	                    // URI, each passing its type code to the engine. Type 3 only sets its
	                    // flag, and other values are ignored.
	                    switch(dataSrcType) {
		                    case 1:
		                   	
			                    // if already observered, returns
			                    // otherwise create observer engine
			                    if (!mContactObserved)
			                    {
			                    	Log.w(TAG,"Contact Content Observer Register");
			                        // The id of the first auto-sync profile with contacts enabled
			                        // is the one given to the engine.
			                        se.registerContentObserver(id, 
			                                Contacts.People.CONTENT_URI.toString(), 
			                                1);
			                        mContactObserved = true;
			                    }
			                    break;
		                    case 2:
		                    	if (!mCalendarObserved)
			                    {
		                    		Log.w(TAG,"Calendar Content Observer Register");
			                        se.registerContentObserver(id, 
			                        		Calendar.Events.CONTENT_URI.toString(), 
			                                2);
			                        mCalendarObserved = true;
			                    }
			                    break;
		                    case 3:
		                    	if (!mNoteObserved)
		                        {
			                        mNoteObserved = true;
			                    }
		                    	
			                    break;
		                    default:
		                    	break;
	                    }
                    } while(iCur.moveToNext());
                }
                if (iCur != null)
                    iCur.close();
            } while(cur.moveToNext());
            cur.close();
        }
        else if (cur != null)
            cur.close();
    }

    private synchronized void deregisterContentObservers()
    {
        if (mContactObserved)
        {
        	Log.w (TAG, "Contact Content Observer deRegister");
            // Deregistration is keyed by type code and URI only, with no profile id.
            se.deregisterContentObserver(1, 
                    Contacts.People.CONTENT_URI.toString());
            mContactObserved = false;
        }

        if (mCalendarObserved)
        {
        	Log.w (TAG, "Calendar Content Observer deRegister");
            se.deregisterContentObserver(2, 
            			Calendar.Events.CONTENT_URI.toString());
            mCalendarObserved = false;
        }

        if (mNoteObserved)
        {
            // TODO: ADD Note object deregisteration code here
        }
    }

    /**
     * The Handler binds callbacks to the thread that built the service. Self-notifications are
     * accepted, so profile edits made in this process also trigger a reschedule. Each change
     * re-runs mTask but never checkAndSync.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        public boolean deliverSelfNotifications()
        {
            return true;
        }

        public void onChange(boolean selfChange)
        {
            Log.i(TAG, "Profile Database Changed");
            Thread thr = new Thread(null, mTask, "ScheduleSync Service");
            thr.start();
        }
    };

}
