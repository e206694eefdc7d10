/*
 * Handles broadcasts for server-initiated sync alerts and for boot or scheduled-sync triggers. A
 * server alert is matched to a profile by its server URL. It is then routed in one of three ways:
 * to SANSyncActivity for user confirmation, through a check of the profile's data-source settings,
 * or straight to SyncService. Boot and schedule broadcasts are passed on unchanged to
 * ScheduleService.
 */
package com.motorola.android.syncml.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.motorola.android.syncml.interfaces.SyncEngineDefs;

import java.io.Serializable;
import java.util.HashMap;

public class SANSyncBroadcastReceiver extends BroadcastReceiver
{
    private String TAG = "Receiver@SyncML";
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Log.i(TAG, "SANSyncBroadcastReceiver::onReceive()..with Intent Action =" + action);
        if (action.equals("com.motorola.android.syncml.interfaces.SERVER_ALERT"))
        {
            Log.i(TAG, "handleSANSyncRequest() in Receiver");
            handleSANSyncRequest(context, intent);
        }
        else if(action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("com.motorola.android.syncml.SCHEDULE_SYNC"))
        {
            Log.i(TAG, "Boot Completed Message Received");
            // The incoming intent itself is retargeted, so ScheduleService gets the original
            // action and any extras.
            intent.setClass(context, ScheduleService.class);
            context.startService(intent);
        }
    }

    private void handleSANSyncRequest(Context context, Intent intent)
    {        	
    	 // The toast is shown before any validation, so it appears even when extras are missing or
    	 // no profile matches.
    	 Toast.makeText(context,"SAN Sync Received", Toast.LENGTH_SHORT).show();
    	 Bundle extras = intent.getExtras();
    	 if (extras != null)
    	 {
    		 String svrId = extras.getString("serverID");
    		 // A result of -1 means no profile has this server URL, and the alert is then dropped
    		 // without further logging.
    		 int profileId = getProfileIdByServerId(context, svrId);
    		 String sessionId = "";
    		 if(profileId != -1) {
    			 sessionId = extras.getString("alert_session_id");
    			 // Only the type of the mode map is checked here. Its contents are not read by
    			 // this class, but a missing or non-HashMap extra stops processing.
    			 Serializable modeObj = intent.getSerializableExtra("modesHashMap");
    			 if (modeObj instanceof HashMap)
    			 {
    				 // When the profile's alert_confirm is 1, the user is prompted. The whole
    				 // original intent, with its extras, is relaunched as the activity in a new
    				 // task, because a receiver has no task of its own.
    				 if(isProfileAlertConfirm(context, profileId)){
    					 intent.setClass(context, SANSyncActivity.class);
    					 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    					 intent.putExtra("SyncSrc", "SAN");
    					 intent.putExtra("SessionID", sessionId);
    					 intent.putExtra("ProfileID", profileId);
    					 context.startActivity(intent);
    				 }
    				 else {
    					 // The same three extras as the prompt path are added, so every route sees
    					 // SyncSrc, SessionID and ProfileID.
    					 intent.putExtra("SyncSrc", "SAN");
    					 intent.putExtra("SessionID", sessionId);
    					 intent.putExtra("ProfileID", profileId);
    					 // Only profile id 1 goes through the data-source check in
    					 // handleLocalSyncSAN. Every other id starts SyncService directly.
    					 if (profileId == 1) {
    						 handleLocalSyncSAN(context,intent,profileId);
    					 }
    					 else {
        					 invokeService(context,intent);
    					 }
    				 }
    			 } else{
    				 Log.e(TAG, "SAN Intent parse failed");
    			 }
    		 }
    	 }
    }
    
    private void invokeService(Context context,Intent intent) {
   	 	// Works on a copy, so the caller's intent keeps its target while the service still gets
   	 	// the action and all extras.
   	 	Intent myIntent = new Intent(intent);
   	 	myIntent.setClass(context, SyncService.class);
   	 	context.startService(myIntent);
    }
    
    protected int getProfileIdByServerId(Context context, String svrId)
    {
    	int id = -1;
    	// String.valueOf turns a null server id into the text "null", so a missing serverID extra
    	// simply matches no row.
    	Cursor cur = context.getContentResolver().query(SyncEngineDefs.SyncDB.Profiles.CONTENT_URI, 
	                new String[] {"_id","profilename"},
	                "serverurl=?",
	                new String[] {String.valueOf(svrId)} , null);
    	// Only the first matching row is used when several profiles share a server URL.
    	if(cur != null && cur.moveToFirst())	{
    		id = cur.getInt(cur.getColumnIndex("_id"));
    		Log.i(TAG, "Profile ID = " + id + " for ServerURL : "+ svrId);
    		cur.close();
    	}
    	else if (cur != null)
    		cur.close();
    	return id;
    }
    
    /**
     * Returns true only when the row exists and alert_confirm is exactly 1. Any other value, or no
     * row, lets the sync proceed without a prompt.
     */
    private boolean isProfileAlertConfirm(Context context, int profileId) {
    	boolean alertConfirm = false;
    	Cursor cur = 
	                context.getContentResolver().query(SyncEngineDefs.SyncDB.Profiles.CONTENT_URI, 
		                new String[] {
		                    				"alert_confirm"},
		                "_id=" + profileId,
		                null , null);
		if(cur != null && cur.moveToFirst())
		{
			int nConfirm = cur.getInt(cur.getColumnIndex("alert_confirm"));
			if(nConfirm == 1) {
				alertConfirm = true;
			} else{
				alertConfirm = false;
			}
			cur.close();
		}
		return alertConfirm;
}   
    
    private void handleLocalSyncSAN(Context context,Intent intent,long profileId) {
		Log.d(TAG, "handle Local Sync SAN");
		// Only the profile's ds_type 2 row is consulted. If it is absent, the method does nothing:
		// no sync is started and no setting is initialised.
		String where = "profileid="+profileId+" AND ds_type=2";          		    	
		Cursor dsCur = context.getContentResolver().query(
					SyncEngineDefs.SyncDB.ProfileDSConfig.CONTENT_URI, new String[] {"enable_sync","sourceUrl"},where, null,
					null);
		if (dsCur != null && dsCur.moveToFirst())
		{
				// A disabled source, or an enabled one with a sourceUrl, starts SyncService. An
				// enabled source with an empty or null sourceUrl hands the intent to
				// LocalSettingUtil instead.
				if (dsCur.getInt(dsCur.getColumnIndex("enable_sync")) == 1)
				{
		    		String sourceStr = dsCur.getString(dsCur.getColumnIndex("sourceUrl")); 
		    		if (TextUtils.isEmpty(sourceStr))
		    		{ 
		    			LocalSettingUtil locSetting = new LocalSettingUtil(context);
		    			locSetting.initLocalSyncSetting(intent);
		    		}    		
		    		else
		    		{
						invokeService(context, intent);
		    		}		    					
				}
				else
				{
					invokeService(context, intent);
				}
		}
		if (dsCur != null)
			dsCur.close();
    }
 
}
