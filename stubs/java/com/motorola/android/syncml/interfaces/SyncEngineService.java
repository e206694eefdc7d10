/*
 * Stand-in for the SyncML engine service, bound through the intent
 * com.motorola.android.syncml.interfaces.SyncEngineService.LAUNCH. It syncs with no server: a
 * sync marks its profile running, reports 300, and ends SYNC_MILLIS later on the main looper,
 * reporting 200; cancelSync ends running syncs with 10001. It keeps the profile's sync log row:
 * the start time when a sync starts, the end time and the reported code when it ends. Watched data
 * URIs send the engine's RECEIVE_DATABASE_CHANGE broadcast on each change. Each call is kept in
 * CALLS for the host.
 */
package com.motorola.android.syncml.interfaces;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncEngineService extends Service {
    public static final long SYNC_MILLIS = 1000;

    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    private final List<ISyncEngineCallback> mCallbacks = new CopyOnWriteArrayList<ISyncEngineCallback>();
    private final Set<Integer> mRunning = Collections.synchronizedSet(new HashSet<Integer>());
    private final Map<String, ContentObserver> mObservers = new HashMap<String, ContentObserver>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final ISyncEngine.Stub mBinder = new ISyncEngine.Stub() {
        public void registerCallback(ISyncEngineCallback callback) {
            mCallbacks.add(callback);
        }

        public void deregisterCallback(ISyncEngineCallback callback) {
            mCallbacks.remove(callback);
        }

        public int getProfileStatus(int profileId) {
            return mRunning.contains(profileId) ? 1 : -1;
        }

        public void doSync(int profileId, int syncMode, int forceFlag) {
            CALLS.add("doSync " + profileId + " " + syncMode + " " + forceFlag);
            start(profileId);
        }

        public void doSanSync(int profileId, String sessionId, int[] dataSources, int[] syncModes,
                int transportType) {
            CALLS.add("doSanSync " + profileId + " " + sessionId + " " + Arrays.toString(dataSources)
                    + " " + Arrays.toString(syncModes) + " " + transportType);
            start(profileId);
        }

        public void cancelSync(int profileId) {
            CALLS.add("cancelSync " + profileId);
            for (Integer running : mRunning.toArray(new Integer[0])) {
                if (profileId == 0 || profileId == running) {
                    end(running, 10001);
                }
            }
        }

        public void registerDbObserver(final int profileId, String databaseUri, int dataSource) {
            CALLS.add("registerDbObserver " + profileId + " " + databaseUri + " " + dataSource);
            ContentObserver observer = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    sendBroadcast(new Intent(
                            "com.motorola.android.syncml.interfaces.RECEIVE_DATABASE_CHANGE")
                            .setType("com.motorola.android.syncml.interfaces.profiles/" + profileId));
                }
            };
            synchronized (mObservers) {
                deregisterDbObserver(profileId, databaseUri);
                mObservers.put(databaseUri, observer);
            }
            getContentResolver().registerContentObserver(Uri.parse(databaseUri), true, observer);
        }

        public void deregisterDbObserver(int profileId, String databaseUri) {
            ContentObserver observer;
            synchronized (mObservers) {
                observer = mObservers.remove(databaseUri);
            }
            if (observer != null) {
                getContentResolver().unregisterContentObserver(observer);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void start(final int profileId) {
        mRunning.add(profileId);
        log(profileId, "start_timestamp", new ContentValues());
        report(profileId, 300);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                end(profileId, 200);
            }
        }, SYNC_MILLIS);
    }

    private void end(int profileId, int code) {
        if (mRunning.remove(profileId)) {
            ContentValues values = new ContentValues();
            values.put("result", code);
            log(profileId, "end_timestamp", values);
            report(profileId, code);
        }
    }

    /** Stores the time now, with the values given, in the profile's sync log row. */
    private void log(int profileId, String timeColumn, ContentValues values) {
        values.put(timeColumn, System.currentTimeMillis());
        getContentResolver().update(SyncEngineDefs.SyncDB.SyncLog.CONTENT_URI, values, "profileid=?",
                new String[] {String.valueOf(profileId)});
    }

    private void report(int profileId, int code) {
        for (ISyncEngineCallback callback : mCallbacks) {
            try {
                callback.onSyncResponse(profileId, code, "");
            } catch (RemoteException e) {
                mCallbacks.remove(callback);
            }
        }
    }
}
