/*
 * Stand-in for the platform's old calendar contract (authority "calendar"), which SDK 35 lacks;
 * SyncDbProvider serves its tables.
 */
package android.provider;

import android.net.Uri;

public final class Calendar {
    public static final class Calendars {
        public static final Uri CONTENT_URI = Uri.parse("content://calendar/calendars");
    }

    public static final class Events {
        public static final Uri CONTENT_URI = Uri.parse("content://calendar/events");
    }
}
