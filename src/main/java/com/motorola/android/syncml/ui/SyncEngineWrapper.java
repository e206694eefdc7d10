/*
 * Wraps a remote sync engine service behind plain method calls. The constructor binds to the
 * engine by intent action. When the connection arrives, the binder interface is stored, the
 * caller's callback is registered and any threads waiting on a shared lock are woken. Sync,
 * status, observer and cancel calls go straight to the engine once it is bound. Before that, the
 * start-sync and observer-register calls pass their arguments to a worker thread, which waits up
 * to three seconds for the binding and then makes the call. A disconnect deregisters, unbinds and
 * binds again, and clearSyncEnvironment releases the binding.
 */
package com.motorola.android.syncml.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.android.syncml.interfaces.ISyncEngine;
import com.motorola.android.syncml.interfaces.ISyncEngineCallback;

public class SyncEngineWrapper {
    private static final String TAG = "SyncML";
    private Context mContext;
    /**
     * Volatile because the connection callback writes it while worker threads and callers read it.
     */
    private volatile boolean mIsBound = false;
    /**
     * True only when bindService accepted the request; it decides whether unbinding is needed.
     */
    private boolean mBindRequested = false;
    /**
     * Null until the service connects and again after unbinding; worker threads copy it to a local
     * so it cannot turn null between their check and their call.
     */
    private volatile ISyncEngine mSyncSvc = null;
    private ISyncEngineCallback mCallback = null;
    /**
     * Monitor shared by the three worker thread types; they wait on it and onServiceConnected
     * notifies it.
     */
    private Object mLock = new Object();

    /**
     * Keys of the Bundle that carries a request's arguments to SyncThread or DBObserverThread.
     */
    protected static final String KEY_PROFILEID = "ProfileID";
    protected static final String KEY_SESSIONID = "SessionID";
    protected static final String KEY_SYNCMODE = "SyncMode";
    protected static final String KEY_FORCEFLAG = "ForceFlag";
    protected static final String KEY_SCHEDULETYPE = "ScheduleType";
    protected static final String KEY_SYNCSRC = "SyncSrc";
    protected static final String KEY_CONTENTURL = "ContentURL";
    protected static final String KEY_DATASOURCE = "DataSource";
    protected static final String KEY_PROFILENAME = "ProfileName";

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            Log.i(TAG, "onServiceConnected");
            // A null or unusable binder leaves mSyncSvc null, so mIsBound stays false and waiting
            // threads give up after their timeout.
            mSyncSvc = ISyncEngine.Stub.asInterface(service);

            if (null != mSyncSvc) {
                mIsBound = true;
                if (null != mCallback) {
                    try {
                        // The callback is registered before the waiting threads are woken, so
                        // syncs they start can report through it.
                        mSyncSvc.registerCallback(mCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // Wake up any thread waiting for the service to bind
                synchronized (mLock) {
                    try {
                        mLock.notifyAll();
                    } catch (IllegalMonitorStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "onServiceDisconnected");
            // This unbinds and clears mSyncSvc, then binds again, so the restarted engine
            // connects anew and re-registers the callback.
            unbind_And_UnRegisterfromSyncService();
            ensureSyncEnvironment();
        }
    };

    /**
     * Binding is asynchronous, so calls made right after construction usually take the
     * waiting-thread path.
     */
    public SyncEngineWrapper(Context context, ISyncEngineCallback callback) {
        mContext = context;
        mCallback = callback;

        ensureSyncEnvironment();
    }

    private void ensureSyncEnvironment() {
        // Skips binding while a service is already held; disconnect handling clears mSyncSvc
        // first, so the rebind there always runs.
        if (null == mSyncSvc) {
            mBindRequested = mContext.bindService(new Intent(
                    "com.motorola.android.syncml.interfaces.SyncEngineService.LAUNCH"), mConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    public void clearSyncEnvironment() {
        Log.i(TAG, "clearSyncEnvironment");
        unbind_And_UnRegisterfromSyncService();
    }

    public int getProfileStatus(int profileId) {
        // This returns -1 when the engine is not bound or the remote call throws RemoteException.
        int status = -1;
        try {
            if (mSyncSvc != null)
                status = mSyncSvc.getProfileStatus(profileId);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to get profile status");
            e.printStackTrace();
        }
        return status;
    }

    /**
     * In airplane mode the request is dropped without being queued. sessionID and dataSource
     * travel only in the Bundle, and the engine's doSync receives just profileId, syncMode and
     * forceFlag.
     */
    public synchronized void startSync(int profileId, String sessionID, int syncMode,
            int forceFlag, int dataSource) {
        String profileName = SyncUtils.getProfileNameById(mContext, profileId);
        Log.i(TAG, "Profile Name = ["+profileName+"] SyncMode = ["+syncMode+"]");

        if (SyncUtils.isAirplaneModeOn(mContext)) {
            Log.i(TAG, "Phone is in Airplane mode, Can NOT do Sync");
            return ;
        }

        // Both checks are needed, since the connection callback sets mSyncSvc before it sets
        // mIsBound.
        if (mSyncSvc != null && mIsBound) {
            Log.i(TAG, "calling doSync directly");
            try {
                Log.w(TAG, "(in wrapper) to sync " + profileName);
                mSyncSvc.doSync(profileId, syncMode, forceFlag);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "start sync thread to wait Sync service connected");
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_PROFILEID, profileId);
            bundle.putString(KEY_SESSIONID, sessionID);
            bundle.putInt(KEY_SYNCMODE, syncMode);
            bundle.putInt(KEY_FORCEFLAG, forceFlag);
            bundle.putInt(KEY_DATASOURCE, dataSource);
            SyncThread syncThd = new SyncThread(bundle);
            syncThd.start();
        }
    }
    
    /**
     * The arrays are kept by reference in SanSyncThread, so changing them before the thread runs
     * changes what is sent.
     */
    public synchronized void startSync(int profileId, String sessionId, int[] dataSources,
            int[] syncModes, int transportType) {

        if (SyncUtils.isAirplaneModeOn(mContext)) {
            Log.i(TAG, "Phone is in Airplane mode, Can NOT do Sync");
            return;
        }

        if (mSyncSvc != null && mIsBound) {
            try {
                mSyncSvc.doSanSync(profileId, sessionId, dataSources, syncModes, transportType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
          } else {
          SanSyncThread syncThd = new SanSyncThread(profileId, sessionId,
                  dataSources, syncModes, transportType);
          syncThd.start();
        }
      }

    /**
     * Unlike startSync, this has no airplane-mode check and is not synchronized.
     */
    public void registerContentObserver(int profileId, String databaseURI, int dataSource) {

        if (mSyncSvc != null && mIsBound) {
            Log.i(TAG, "calling registerDbObserver directly");
            try {
                Log.w(TAG, "(in wrapper) to registerDbObserver " + profileId);
                mSyncSvc.registerDbObserver(profileId, databaseURI, dataSource);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "start sync thread to wait Sync service connected");
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_PROFILEID, profileId);
            bundle.putString(KEY_CONTENTURL, databaseURI);
            bundle.putInt(KEY_DATASOURCE, dataSource);
            DBObserverThread dbObsThd = new DBObserverThread(bundle);
            dbObsThd.start();
        }
    }

    public void deregisterContentObserver(int profileId, String databaseURI) {
        // Checks only mSyncSvc, not mIsBound, and nothing is queued when the engine is absent.
        if (mSyncSvc == null) {
            Log.i(TAG, "None Content Observer Register so far");
            return;
        }
        try {
            mSyncSvc.deregisterDbObserver(profileId, databaseURI);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * No-op when the engine is not connected; a cancel is never deferred to a thread.
     */
    public void cancelSync(int profileId) {
        if (mSyncSvc != null) {
            try {
                mSyncSvc.cancelSync(profileId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The callback is deregistered first, while the binder is still usable. mSyncSvc is cleared
     * last in every case.
     */
    private void unbind_And_UnRegisterfromSyncService() {
        if (mSyncSvc != null && mCallback != null) {
            try {
                mSyncSvc.deregisterCallback(mCallback);
            } catch (RemoteException e) {
                Log.i(TAG, e.toString());
            }
        }

        // The mBindRequested guard unbinds a bind that has not connected yet too, and keeps
        // unbindService from running a second time for the same connection.
        if (mBindRequested && mConnection!=null) {
         mContext.unbindService(mConnection);
         mBindRequested=false;
         mIsBound=false;
           Log.i(TAG, "Unbinding service mConnection="+mConnection);
        }
        // Clearing it makes later calls take the waiting-thread or no-op paths, and lets
        // ensureSyncEnvironment bind again.
        mSyncSvc = null;
    }

    private class DBObserverThread extends Thread {
        private Bundle mBundle;
        public DBObserverThread(Bundle bundle) {
            mBundle = bundle;
        }
        @Override
        public void run() {
            // With i++ < 3 the test passes for i = 0, 1 and 2, so there are at most three
            // one-second waits. A notify ends a wait early. For example, a connection after 1.5 s
            // wakes the second wait, mIsBound is then true and the loop ends.
            int i = 0;
            // Wait at most three seconds for the service to bind
            synchronized(mLock) {
                while (!mIsBound && i++ < 3 ) {
                    try {
                        Log.i(TAG, "waiting for mSyncSvc binding");
                        mLock.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt drops the request without calling the engine.
                        return;
                    }
                }
            }
            // This thread checks only the copied reference, not mIsBound.
            ISyncEngine syncSvc = mSyncSvc;
            if (syncSvc != null) {
                try {
                    Log.e(TAG, "registerDbObserver is ready.....................");
                    int profileId = mBundle.getInt(SyncEngineWrapper.KEY_PROFILEID);
                    String contentURI = mBundle.getString(SyncEngineWrapper.KEY_CONTENTURL);
                    int dataSource = mBundle.getInt(SyncEngineWrapper.KEY_DATASOURCE);
                    syncSvc.registerDbObserver(profileId, contentURI, dataSource);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "Object Unlocked");
            }
        }
    }

    /**
     * Runs a deferred single-source sync once the binding arrives, or drops it silently after the
     * timeout.
     */
    private class SyncThread extends Thread {
        private Bundle mBundle;
        public SyncThread (Bundle bundle) {
            mBundle = bundle;
        }

        @Override
        public void run() {
            int i = 0;
            // Wait at most three seconds for the service to bind
            synchronized (mLock) {
                while (!mIsBound && i++ < 3) {
                    try {
                        Log.i(TAG, "waiting for mSyncSvc binding");
                        mLock.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
            ISyncEngine syncSvc = mSyncSvc;
            // If neither check passes after the waits, the request is discarded with no log and no
            // callback.
            if (mIsBound && syncSvc != null) {
                try {
                    Log.e(TAG, "my Sync Starting.........................");
                    int profileId = mBundle.getInt(KEY_PROFILEID);
                    String sessionId = mBundle.getString(KEY_SESSIONID);
                    int syncMode = mBundle.getInt(KEY_SYNCMODE);
                    int forceFlag = mBundle.getInt(KEY_FORCEFLAG);
                    // sessionId and dataSource are read here but not passed on, because doSync
                    // takes only three values.
                    int dataSource = mBundle.getInt(KEY_DATASOURCE);

                    syncSvc.doSync(profileId, syncMode, forceFlag);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "Object Unlocked");
            }
        }
    }
    
    /**
     * Deferred form of the SAN startSync. It keeps the arguments in fields instead of a Bundle and
     * logs an error when the engine never binds.
     */
    private class SanSyncThread extends Thread {
        private int[] mSyncModes;
        private int mProfileId;
        private int[] mDataSources;
        private String mSessionId;
        private int mTransportType;

        public SanSyncThread(int profileId, String sessionId, int[] dataSources,
                int[] syncModes, int transportType) {
            mProfileId = profileId;
            mSessionId = sessionId;
            mDataSources = dataSources;
            mSyncModes = syncModes;
            mTransportType = transportType;
        }

        @Override
        public void run() {
            int i = 0;
            // Wait at most three seconds for the service to bind
            synchronized (mLock) {
                // Same bounded wait as the other threads: up to three one-second waits, ended
                // early by the notify in onServiceConnected.
                while (!mIsBound && i++ < 3) {
                    try {
                        Log.i(TAG, "waiting for mSyncSvc binding");
                        mLock.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
            ISyncEngine syncSvc = mSyncSvc;
            if (mIsBound && syncSvc != null) {
                try {
                    syncSvc.doSanSync(mProfileId, mSessionId, mDataSources, mSyncModes, mTransportType);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "Object Unlocked");
            } else {
                Log.e(TAG, "Error: SyncService is not bound, cannot do sync!");
            }
        }
    }
}
