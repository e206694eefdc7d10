/*
 * Static helpers for scheduled sync and profile lookups. createScheduleSync uses getTimeInterval
 * to find the next 02:00 daily, weekly or monthly boundary. It arms a one-shot alarm that restarts
 * SyncService with "Schedule" extras, and SyncService calls createScheduleSync again on each
 * wake-up, forming a chain of alarms. The remaining methods read single values from the sync
 * provider or system settings and return null, -1 or false-like defaults when nothing is found.
 */
package com.motorola.android.syncml.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.motorola.android.syncml.interfaces.SyncEngineDefs;

import java.util.Calendar;

public class SyncUtils {
    private static final String TAG = "SyncUtils";

    /**
     * Returns an absolute wall-clock time in milliseconds, not a duration. Types 1, 2 and 3 give
     * the next 02:00 daily, the next Monday 02:00 and the next 1st-of-month 02:00. Any other type
     * returns the current time unchanged.
     */
    public static long getTimeInterval(int scheduleType) {

        Calendar c1 = Calendar.getInstance();
        // With Sunday as the week's first day, setting DAY_OF_WEEK to Monday in case 2 lands on
        // the day after that week's Sunday.
        c1.setFirstDayOfWeek(Calendar.SUNDAY);

        // HOUR is the 12-hour field (0 to 11), so "before 02:00" is tested as AM with hour below
        // 2.
        int hour = c1.get(Calendar.HOUR);
        int apOfDay = c1.get(Calendar.AM_PM);
        int dayOfWeek = c1.get(Calendar.DAY_OF_WEEK);
        int dayOfMonth = c1.get(Calendar.DAY_OF_MONTH);

        switch (scheduleType) {
            case 1:
                // Example: at 14:30 the time is PM, so one day is added and the time set to
                // 02:00:00.000 the next day. At 01:15 AM it stays today at 02:00.
                if (apOfDay == Calendar.AM && hour < 2) {
                    // nothing
                } else {
                    c1.add(Calendar.DATE, 1);
                }
                c1.set(Calendar.AM_PM, Calendar.AM);
                c1.set(Calendar.HOUR, 2);
                c1.set(Calendar.MINUTE, 0);
                c1.set(Calendar.SECOND, 0);
                c1.set(Calendar.MILLISECOND, 0);
                break;

            case 2:
                // weeks begin on Sunday
                if (dayOfWeek == Calendar.SUNDAY
                        || (dayOfWeek == Calendar.MONDAY && apOfDay == Calendar.AM && hour < 2)) {
                    // nothing
                } else {
                    c1.add(Calendar.WEEK_OF_MONTH, 1);
                }
                c1.set(Calendar.AM_PM, Calendar.AM);
                c1.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                c1.set(Calendar.HOUR, 2);
                c1.set(Calendar.MINUTE, 0);
                c1.set(Calendar.SECOND, 0);
                c1.set(Calendar.MILLISECOND, 0);

                break;

            case 3:
                // Example: on the 15th a month is added and the day is then set to 1, giving the
                // 1st of next month at 02:00. Only the 1st before 02:00 stays in the current
                // month.
                if (dayOfMonth == 1 && apOfDay == Calendar.AM && hour < 2) {
                    // nothing
                } else {
                    c1.add(Calendar.MONTH, 1);
                }
                c1.set(Calendar.AM_PM, Calendar.AM);
                c1.set(Calendar.DAY_OF_MONTH, 1);
                c1.set(Calendar.HOUR, 2);
                c1.set(Calendar.MINUTE, 0);
                c1.set(Calendar.SECOND, 0);
                c1.set(Calendar.MILLISECOND, 0);
                break;
            default:
                break;

        }

        String ls = String.format("Y%d - M%d - D%d - AMH%d - M%d - S%d - MS%d",
            c1.get(Calendar.YEAR), c1.get(Calendar.MONTH) + 1, c1.get(Calendar.DAY_OF_MONTH),
            c1.get(Calendar.HOUR), c1.get(Calendar.MINUTE), c1.get(Calendar.SECOND),
            c1.get(Calendar.MILLISECOND));
        Log.i(TAG, ls);
        return c1.getTimeInMillis();
    }

    /**
     * Builds the SyncService intent that SyncService.onStart's "Schedule" branch expects, and arms
     * it.
     */
    protected static void createScheduleSync(Context activity, int profileID, int scheduleType) {

        AlarmManager mgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

        Intent inTemp = new Intent();
        inTemp.setClass(activity, SyncService.class);

        // PendingIntent matching compares data but not extras, so a per-profile URI keeps each
        // profile's alarm separate while replacing that profile's previous one.
        Uri uri = Uri.parse("content://profileid/" + profileID);
        inTemp.setData(uri);

        Bundle bundle = new Bundle();
        bundle.putString("SyncSrc", "Schedule");
        bundle.putInt("ProfileID", profileID);
        // The profile name is read only for the log line.
        String name = getProfileNameById(activity, profileID);
        Log.w(TAG, "Schedule Sync profile [" + name + "] Type=" + scheduleType);
        bundle.putInt("ScheduleType", scheduleType);
        inTemp.putExtras(bundle);

        // FLAG_CANCEL_CURRENT discards any earlier pending intent for this profile, so the fresh
        // ScheduleType extra is the one delivered.
        PendingIntent pi = PendingIntent.getService(activity, 0, inTemp,
            PendingIntent.FLAG_CANCEL_CURRENT);
        long nextTime = getTimeInterval(scheduleType);

        Log.i(TAG, "Schedule Sync will be started in " + nextTime + "secs");

        // RTC uses wall-clock time and does not wake the device; a set() with a matching
        // PendingIntent replaces the profile's earlier alarm.
        mgr.set(AlarmManager.RTC, nextTime, pi);
    }

    static boolean isAirplaneModeOn(Context context) {
        // A missing setting defaults to 0, so the method reports airplane mode as off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Returns null when no profile has this id.
     */
    static String getProfileNameById(Context context, int id) {
        String name = null;
        Cursor c = context.getContentResolver().query(SyncEngineDefs.SyncDB.Profiles.CONTENT_URI,
                new String[] {"profilename"}, "_id=" + id, null, null);
        if (c != null && c.moveToFirst()) {
            name = c.getString(c.getColumnIndex("profilename"));
            c.close();
        } else if (c != null) {
            c.close();
        }
        return name;
    }

    /**
     * Returns -1 when no profile has this name; the name is bound as a selection argument.
     */
    static int getProfileIdByName(Context context, String profileName) {
        int id = -1;
        Cursor c = context.getContentResolver().query(SyncEngineDefs.SyncDB.Profiles.CONTENT_URI,
                new String[] {"_id"}, "profilename=?", new String[] {String.valueOf(profileName)},
                null);
        if (c != null && c.moveToFirst()) {
            id = c.getInt(c.getColumnIndex("_id"));
            c.close();
        } else if (c != null) {
            c.close();
        }
        return id;
    }

    /**
     * Returns the targetUrl of the first configuration row for this profile and data source type,
     * or null when there is none.
     */
    static String getDataSourceTargetUrl(Context context, int id, int dsType) {
        String targetUri = null;
        Cursor cs = context.getContentResolver().query(
            SyncEngineDefs.SyncDB.ProfileDSConfig.CONTENT_URI,
            new String[] {
                "targetUrl"
            },
            "profileid=" + id + " and ds_type="
                    + dsType, null, null);
        if (cs != null && cs.moveToFirst()) {
            targetUri = cs.getString(cs.getColumnIndex("targetUrl"));
            Log.i(TAG, "targetURL for contact is " + targetUri);
            cs.close();
        } else if (cs != null) {
            cs.close();
        }
        return targetUri;

    }
}
