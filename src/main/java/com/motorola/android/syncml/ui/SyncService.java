/*
 * Starts sync runs through a SyncEngineWrapper in response to start intents, and stops itself once
 * the engine reports that a run has ended. onCreate builds the wrapper and hands it mCallback.
 * onStart branches on the "SyncSrc" extra: no source starts a direct sync with the given mode,
 * "Schedule" re-arms the profile's alarm and may sync, and "SAN" builds parallel data-source and
 * sync-mode arrays. Engine reports enter through mCallback and are re-posted as Messages to
 * mRespHandler. There, codes 200, 302 and 1000 call syncEnded, which clears the engine and stops
 * the service.
 */
package com.motorola.android.syncml.ui;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.motorola.android.syncml.interfaces.ISyncEngineCallback;
import com.motorola.android.syncml.interfaces.SyncEngineDefs;

import java.io.Serializable;
import java.util.HashMap;

public class SyncService extends Service {
    /**
     * Created in onCreate and nulled in onDestroy. onStart and syncEnded use it without a null
     * check, which relies on the Service lifecycle running onCreate before any onStart.
     */
    private SyncEngineWrapper syncEngine = null;

    private static final String TAG = "SyncSvc";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; callers reach it only through
        // startService with extras.
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");
        super.onCreate();
        if (syncEngine == null) {
            // The wrapper reports progress and results back through mCallback, so the callback
            // field must be initialised before this runs, which field initialisation guarantees.
            syncEngine = new SyncEngineWrapper(this, mCallback);
        }

    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        if (syncEngine != null) {
            // The engine environment is released before the reference is dropped; syncEnded has
            // usually done this already when the service stops itself.
            syncEngine.clearSyncEnvironment();
            syncEngine = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Bundle data = intent.getExtras();
        // An intent without extras carries no profile or session, so it is ignored.
        if (data == null) {
            return;
        }

        // ProfileID and sessionId should be available inside bundle for all the
        // cases
        String syncSrc = data.getString("SyncSrc");
        // Bundle.getInt returns 0 when the key is absent, so a missing ProfileID becomes profile
        // 0.
        int profileID = data.getInt("ProfileID");
        // This fixed mode is used only by the scheduled path; the direct path overwrites it from
        // the SyncMode extra.
        int syncMode = 200;
        String sessionId = data.getString("SessionID");

        // A missing SyncSrc marks a direct request, and its mode comes from the SyncMode extra (0
        // if absent).
        if (syncSrc == null) {
            syncMode = data.getInt("SyncMode");
            syncEngine.startSync(profileID, sessionId, syncMode, 1, 1);
        } // normal Sync as Service
        else {
            if (syncSrc.equals("Schedule")) {
                /*
                 * Disabled will be Zero(0) This is requested by Sync Alarm
                 */
                int scheduleType = data.getInt("ScheduleType");
                // Compares the type the alarm was armed with against the profile's current type.
                // Example: alarm armed as 1, profile since changed to 2; the types differ, so only
                // a new type-2 alarm is armed and no sync runs on this wake-up.
                int scheduleTypeFromDB = getScheduleTypeByProfileId(profileID);
                if (scheduleTypeFromDB != scheduleType) {
                    // schedule sync has been changed
                    SyncUtils.createScheduleSync(this, profileID, scheduleTypeFromDB);
                } else {
                    // Types match, so the next occurrence is armed because each alarm fires once.
                    // A stored type of 0 arms nothing, but this wake-up still syncs.
                    if (scheduleTypeFromDB != 0) {
                        // start a new schedule sync
                        SyncUtils.createScheduleSync(this, profileID, scheduleTypeFromDB);
                    }
                    syncEngine.startSync(profileID, sessionId, syncMode, 1, 1);
                }
            } // schedule Sync
            else if (syncSrc.equals("SAN")) {
                // Missing transport_type falls back to 1.
                int transportType = intent.getIntExtra("transport_type", 1);
                // Build the data source and sync mode arrays from the profile's target URLs

                Serializable obj = intent.getSerializableExtra("modesHashMap");
                HashMap<String, Integer> modesHash = new HashMap<String, Integer>();
                if (obj instanceof HashMap) {
                    modesHash = (HashMap<String, Integer>)obj;
                }
                else {
                    return;
                }
                // Data source type 1 is the one the profile view labels as the contact path, and
                // type 2 the calendar path; either lookup is null when the profile has no such
                // source.
                String conTargetURL = SyncUtils.getDataSourceTargetUrl(this, profileID, 1);
                String calTargetURL = SyncUtils.getDataSourceTargetUrl(this, profileID, 2);
                Integer conSyncMode = null;
                Integer calSyncMode = null;
                // Counts only the sources whose target URL appears as a key in the map, so the
                // arrays below are sized exactly.
                int dsCount = 0;
                if (conTargetURL != null) {
                    conSyncMode = modesHash.get(conTargetURL);
                    if (conSyncMode != null) {
                        dsCount++;
                    }
                }
                if (calTargetURL != null) {
                    calSyncMode = modesHash.get(calTargetURL);
                    if (calSyncMode != null) {
                        dsCount++;
                    }
                }
                int i = 0;
                // Example: the map holds only the calendar URL, mapped to mode M. Then dsCount is
                // 1, ds is [2] and syncmodes is [M]. If no URL matches, nothing is started.
                if (dsCount > 0) {
                    int[] ds = new int[dsCount];
                    int[] syncmodes = new int[dsCount];
                    // Contact comes first, then calendar, and i keeps ds and syncmodes
                    // index-aligned.
                    if (conSyncMode != null) {
                        ds[i] = 1;
                        syncmodes[i] = conSyncMode;
                        i++;
                    }
                    if (calSyncMode != null) {
                        ds[i] = 2;
                        syncmodes[i] = calSyncMode;
                        i++;
                    }
                    syncEngine.startSync(profileID, sessionId, ds, syncmodes, transportType);
                }
            }
        }
    }

    /**
     * Reads schedule_type for the profile and returns 0 when the cursor is null or has no row,
     * which the schedule path treats as "no schedule".
     */
    private int getScheduleTypeByProfileId(int profileID) {
        int scheduleType = 0;
        Cursor c = getContentResolver().query(SyncEngineDefs.SyncDB.Profiles.CONTENT_URI,
            new String[] {
                    "schedule_type"
            }, "_id=" + profileID, null, null);

        // The cursor is closed on both the found and the empty path.
        if (c != null && c.moveToFirst()) {
            scheduleType = c.getInt(c.getColumnIndex("schedule_type"));
            c.close();
        } else if (c != null) {
            c.close();
        }

        return scheduleType;
    }

    /*
     * Callback Handler
     */
    private ISyncEngineCallback mCallback = new ISyncEngineCallback.Stub() {
        public void onSyncResponse(int profileId,
                int msgID, String szInfo) {
            Log.i(TAG, "message from service" + msgID + "  " + szInfo);
            Message msg = new Message();
            msg.what = msgID;
            msg.obj = szInfo;
            mRespHandler.sendMessage(msg);
        }
    };

    /**
     * The Handler is created while the service object is constructed, so it dispatches on that
     * thread's looper. Only codes 200, 302 and 1000 end the run; the rest just log or are dropped.
     */
    private final Handler mRespHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Success ends the run and stops the service.
                case 200:
                    Log.i(TAG, "Sync Success");
                    syncEnded(true);
                    break;
                // Failure: msg.obj carries the engine's info string, logged as the status code
                // before teardown.
                case 302:
                    Log.i(TAG, "Sync Failed");
                    if (msg.obj instanceof String) {
                        Log.i(TAG, "Failed Status Code [" + msg.obj + "]");
                    }
                    syncEnded(false);
                    break;
                // A connection failure also ends the run, so the service does not stay alive after
                // it.
                case 1000:
                    Log.i(TAG, "Http Connection Failed");
                    if (msg.obj instanceof String) {
                        Log.e(TAG, "Failed Status Code  [ " + msg.obj + " ]\n");
                    }
                    Log.i(TAG, "No Sync running...");

                    syncEnded(false);
                    break;
                // Progress notifications only log and leave the run going.
                case 300:
                    Log.i(TAG, "##############################");
                    Log.i(TAG, "Sync Started As Service");
                    break;
                case 911:
                    Log.i(TAG, "Nothing to Sync");
                    break;

                case 310:
                    Log.i(TAG, "Started receiving Modification...\n");
                    break;

                case 312:
                    Log.i(TAG, "Started sending Modification...\n");
                    break;
                // These codes are accepted silently.
                case 307:
                case 308:
                case 309:
                case 311:
                case 313:
                    break;

                // For these codes the info string itself is the message to log.
                case 314:
                case 315:
                    if (msg.obj instanceof String) {
                        Log.i(TAG, (String)msg.obj);
                    }
                    break;

                default:
                    Log.i(TAG, "What for default Message [" + msg.what + "]");
                    break;
            }
        }
    };

    /**
     * stopSelf() without a start id stops the service no matter how many start requests it has
     * received; onDestroy then runs and clears the engine again before dropping it.
     */
    private void syncEnded(boolean isSuccess) {
        Log.i(TAG, "Service Sync Ended");
        syncEngine.clearSyncEnvironment();
        stopSelf();
    }
}
