// Stand-in for the SyncML engine's callback contract: the one method the app implements.
package com.motorola.android.syncml.interfaces;

oneway interface ISyncEngineCallback {
    void onSyncResponse(int profileId, int msg, String val);
}
