/*
 * Stand-in for two outside databases, one instance an authority: the SyncML engine's profile
 * database (SyncEngineDefs.SyncDB) and the phone's calendar provider (android.provider.Calendar).
 * A plain SQLite provider: query, insert, update and delete on <table> and <table>/<id>, with a
 * change notification after each write. As in the engine, a new profile gets its contacts
 * (ds_type 1) and calendar (ds_type 2) config rows, with no calendar (an empty sourceUrl), and
 * its sync log row (result 0, never synced); a deleted one loses all its rows.
 */
package com.motorola.android.syncml.interfaces;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class SyncDbProvider extends ContentProvider {
    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

    private static final String[] ENGINE_SCHEMA = {
        "CREATE TABLE profiles (" + ID + "profilename TEXT, serverurl TEXT, username TEXT,"
                + " password TEXT, alert_confirm INTEGER DEFAULT 0, schedule_type INTEGER DEFAULT 0,"
                + " auto_sync INTEGER DEFAULT 0, sync_type INTEGER DEFAULT 0)",
        "CREATE TABLE ds_config (" + ID + "profileid INTEGER, ds_type INTEGER, targetUrl TEXT,"
                + " sourceUrl TEXT DEFAULT '', enable_sync INTEGER DEFAULT 0, last_anchor INTEGER DEFAULT 0)",
        "CREATE TABLE sync_log (" + ID + "profileid INTEGER, start_timestamp INTEGER DEFAULT 0,"
                + " end_timestamp INTEGER DEFAULT 0, result INTEGER DEFAULT 0)",
        "CREATE TABLE ds_log (" + ID + "profileid INTEGER, local_uri TEXT,"
                + " added_to_client INTEGER DEFAULT 0, updated_on_client INTEGER DEFAULT 0,"
                + " deleted_from_client INTEGER DEFAULT 0, added_to_server INTEGER DEFAULT 0,"
                + " updated_on_server INTEGER DEFAULT 0, deleted_from_server INTEGER DEFAULT 0)",
        "CREATE TRIGGER profile_added AFTER INSERT ON profiles BEGIN"
                + " INSERT INTO ds_config (profileid, ds_type) VALUES (new._id, 1);"
                + " INSERT INTO ds_config (profileid, ds_type) VALUES (new._id, 2);"
                + " INSERT INTO sync_log (profileid) VALUES (new._id); END",
        "CREATE TRIGGER profile_deleted AFTER DELETE ON profiles BEGIN"
                + " DELETE FROM ds_config WHERE profileid = old._id;"
                + " DELETE FROM sync_log WHERE profileid = old._id;"
                + " DELETE FROM ds_log WHERE profileid = old._id; END"
    };

    private static final String[] CALENDAR_SCHEMA = {
        "CREATE TABLE calendars (" + ID + "_sync_account TEXT, access_level INTEGER DEFAULT 0,"
                + " displayName TEXT)",
        "CREATE TABLE events (" + ID + "calendar_id INTEGER, title TEXT, dtstart INTEGER)"
    };

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized SQLiteDatabase db(Uri uri) {
        if (mHelper == null) {
            String authority = uri.getAuthority();
            final String[] schema = "calendar".equals(authority) ? CALENDAR_SCHEMA : ENGINE_SCHEMA;
            mHelper = new SQLiteOpenHelper(getContext(), authority + ".db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (String sql : schema) {
                        db.execSQL(sql);
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return mHelper.getWritableDatabase();
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** A <table>/<id> URI narrows the selection to that row. */
    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() > 1 ? DatabaseUtils.concatenateWhere("_id=?", selection)
                : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        String[] id = {uri.getLastPathSegment()};
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = db(uri).query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db(uri).insert(table(uri), null, values);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(uri, id);
        changed(row);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db(uri).update(table(uri), values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db(uri).delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        changed(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
