/*
 * Checks the count of days left until a free-trial expiry date: today gives 0, ten days ahead
 * gives 10, and an empty or unreadable date also gives 0.
 */
package com.torbetix.greenlight.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class FreeTrialUtilsTest {

    private static String inDays(int days) {
        // Both the calendar and the format use UTC, so the expected day count does not depend on
        // the machine's time zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.DAY_OF_YEAR, days);
        SimpleDateFormat format = new SimpleDateFormat(FreeTrialUtils.EXP_DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }

    @Test
    void countsDaysUntilExpiryAndTreatsUnreadableDatesAsExpired() {
        assertEquals(0, FreeTrialUtils.countDaysRemaining(inDays(0)));
        assertEquals(10, FreeTrialUtils.countDaysRemaining(inDays(10)));
        assertEquals(0, FreeTrialUtils.countDaysRemaining(""));
        assertEquals(0, FreeTrialUtils.countDaysRemaining("2026-12-31T00:00:00Z"));
    }
}
