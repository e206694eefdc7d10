/*
 * Checks SyncUtils.getTimeInterval under default time zones from GMT-12 to GMT+12 in 3-hour steps.
 * Type 1 must give the next 2:00 local, type 2 the next Monday at 2:00, and type 3 the next first
 * of the month at 2:00. Each must be after now and within a day, a week or 32 days, and type 0
 * must be within one second of now. The saved default zone is restored in finally so other tests
 * are not affected.
 */
package com.motorola.android.syncml.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SyncUtilsTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void scheduledTimesLieAheadAtTwoAmOnTheirDay() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // Zones three hours apart put the local time of day both before and after noon.
            for (int offset = -12; offset <= 12; offset += 3) {
                // The format gives IDs such as GMT-12, GMT-9 and GMT+0.
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
                long now = Calendar.getInstance().getTimeInMillis();
                check(SyncUtils.getTimeInterval(1), now, DAY, Calendar.HOUR_OF_DAY, 2);
                check(SyncUtils.getTimeInterval(2), now, 7 * DAY, Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                check(SyncUtils.getTimeInterval(3), now, 32 * DAY, Calendar.DAY_OF_MONTH, 1);
                assertTrue(Math.abs(SyncUtils.getTimeInterval(0) - now) < 1000);
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /**
     * Asserts that time is strictly after now and at most within ahead, and that it falls at
     * exactly 02:00:00.000 local with field equal to value. The message names the instant and
     * zone.
     */
    private static void check(long time, long now, long within, int field, int value) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        String at = c.getTime() + " for " + c.getTimeZone().getID();
        assertTrue(at, time > now && time - now <= within);
        assertEquals(at, 2, c.get(Calendar.HOUR_OF_DAY));
        // Minute, second and millisecond are never negative, so a zero sum means all three are
        // zero.
        assertEquals(at, 0, c.get(Calendar.MINUTE) + c.get(Calendar.SECOND) + c.get(Calendar.MILLISECOND));
        assertEquals(at, value, c.get(field));
    }
}
