// Stand-in for the SyncML engine's service contract: the methods the app calls.
package com.motorola.android.syncml.interfaces;

import com.motorola.android.syncml.interfaces.ISyncEngineCallback;

interface ISyncEngine {
    void registerCallback(ISyncEngineCallback callback);
    void deregisterCallback(ISyncEngineCallback callback);
    int getProfileStatus(int profileId);
    void doSync(int profileId, int syncMode, int forceFlag);
    void doSanSync(int profileId, String sessionId, in int[] dataSources, in int[] syncModes, int transportType);
    void cancelSync(int profileId);
    void registerDbObserver(int profileId, String databaseUri, int dataSource);
    void deregisterDbObserver(int profileId, String databaseUri);
}
