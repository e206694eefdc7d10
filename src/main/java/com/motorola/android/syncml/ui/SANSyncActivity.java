/*
 * Shows a dialog that the back key cannot dismiss, asking whether to run a server-alerted sync,
 * and acts on the answer. The ProfileID extra chooses both the profile name in the message and
 * where OK goes. OK makes the starting intent explicit: profile 1 goes to LocalSyncSetting and any
 * other profile goes straight to SyncService. Both buttons finish the activity, so they are the
 * only way out.
 */
package com.motorola.android.syncml.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Asks whether to run a server-alerted sync of a profile whose alert_confirm is set. Started by
 * SANSyncBroadcastReceiver with the SERVER_ALERT intent and its SyncSrc, SessionID and ProfileID
 * extras, which are handed on unchanged.
 */
public class SANSyncActivity extends Activity {
    private static final String TAG = "SANSyncActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // A missing ProfileID extra reads as -1, which never equals 1, so OK on such an intent
        // always goes to SyncService.
        final int profileId = intent.getIntExtra("ProfileID", -1);
        String profileName = SyncUtils.getProfileNameById(this, profileId);
        Log.i(TAG, "SAN sync asked for profile " + profileName);

        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.app_name)
            .setMessage(getString(R.string.sync_profile_choice, profileName))
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The copy keeps the starting intent's action and extras, and setClass
                        // below only makes it explicit for one of the two targets.
                        Intent next = new Intent(intent);
                        // Profile 1 is the local calendar profile: its calendar is chosen first,
                        // and LocalSyncSetting then starts SyncService with this intent.
                        if (profileId == 1) {
                            next.setClass(SANSyncActivity.this, LocalSyncSetting.class);
                            startActivity(next);
                        } else {
                            next.setClass(SANSyncActivity.this, SyncService.class);
                            startService(next);
                        }
                        // Runs after either branch, so the activity never stays behind the screen
                        // it opened.
                        finish();
                    }
                })
            .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
            .setCancelable(false)
            .show();
    }
}
