/*
 * Stand-in for the SyncML engine's contract: the content URIs of its profile database
 * (served here by SyncDbProvider).
 */
package com.motorola.android.syncml.interfaces;

import android.net.Uri;

public final class SyncEngineDefs {
    private static final String BASE = "content://com.motorola.android.syncml.interfaces.SyncDB/";

    public static final class SyncDB {
        public static final class Profiles {
            public static final Uri CONTENT_URI = Uri.parse(BASE + "profiles");
        }

        public static final class ProfileDSConfig {
            public static final Uri CONTENT_URI = Uri.parse(BASE + "ds_config");
        }

        public static final class SyncLog {
            public static final Uri CONTENT_URI = Uri.parse(BASE + "sync_log");
        }

        public static final class SyncDSLog {
            public static final Uri CONTENT_URI = Uri.parse(BASE + "ds_log");
        }
    }
}
