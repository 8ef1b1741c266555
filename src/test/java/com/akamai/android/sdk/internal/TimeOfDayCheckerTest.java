package com.akamai.android.sdk.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeOfDayCheckerTest {

    private static boolean allowed(String policy) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("tod_policy", policy).commit();
        return new TimeOfDayChecker(context).isAllowedNow();
    }

    private static String hhmm(int minuteOfDay) {
        int m = (minuteOfDay + 24 * 60) % (24 * 60);
        return String.format("%02d:%02d", m / 60, m % 60);
    }

    @Test
    public void theWindowIsInUtcHoursOrMinutesAndMayCrossMidnight() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = hour * 60 + now.get(Calendar.MINUTE);
        // whole hours: a slot "h" covers h:00 to h:59
        assertTrue(allowed(String.valueOf(hour)));
        // whole hours across midnight: from the next hour round to this one
        assertTrue(allowed((hour + 1) % 24 + "-" + hour));
        assertFalse(allowed(String.valueOf((hour + 2) % 24)));
        // minutes, a window from 10 minutes before now to 10 after (across midnight when it must)
        assertTrue(allowed(hhmm(minute - 10) + "-" + hhmm(minute + 10)));
        // the rest of the day: from 30 minutes after now round to 30 minutes before
        assertFalse(allowed(hhmm(minute + 30) + "-" + hhmm(minute - 30) + ",bad"));
    }
}
