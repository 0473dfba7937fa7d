package com.torbetix.greenlight.common.utils;

import com.torbetix.greenlight.common.logging.GreenlightLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Utility class for operations related to the free trial activation feature(s)
 */
public class FreeTrialUtils
{
    /**
     * Expiration date format
     */
    public static final String EXP_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * UTC time zone occurs in several calendars
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Compute the number of days remaining until expiration.
     * Based on the assumption that the expiration period is at most one year.
     *
     * @param expDateString The expiration date string
     * @return The number of days until expiration
     */
    public static int countDaysRemaining(String expDateString)
    {
        // Taken in UTC so both calendars count days in the same zone; a local calendar could shift
        // the day of year near midnight.
        Calendar rightNow = Calendar.getInstance(UTC);

        Calendar expTime = parseExpTime(expDateString);
        if (expTime == null)
        {
            // An empty or unparseable date counts as zero days, the same as expired.
            return 0; // Just call the license expired if we can't parse the date
        }

        int nowDay = rightNow.get(Calendar.DAY_OF_YEAR);
        int expDay = expTime.get(Calendar.DAY_OF_YEAR);
        int daysRemaining; // # of days until expiration
        // Only the day of year is compared, so a date more than a year away or already past in an
        // earlier year is read as within the next year.
        if (expDay >= nowDay) // Same year
        {
            daysRemaining = expDay - nowDay;
        }
        else // Expires next year
        {
            // Worked number: now is day 360 and expiry is day 5, giving 5 + 365 - 360 = 10. Leap
            // years are not counted, so the result can be off by one.
            daysRemaining = expDay + 365 - nowDay; // Assume 1 year
        }

        return daysRemaining;
    }

    /**
     * A parse method with error handling
     * @return A calendar with the expiration time or null if parsing fails
     */
    public static Calendar parseExpTime(String expDateString)
    {
        try
        {
            SimpleDateFormat expDateFormat = new SimpleDateFormat(EXP_DATE_FORMAT);
            Calendar storedExpTime = Calendar.getInstance(UTC);

            // Throws NullPointerException on a null string; only the empty string is turned into
            // null here.
            if (expDateString.equals(""))
            {
                return null;
            }

            // The Z pattern needs an offset such as +0000; a trailing "Z" letter or a missing
            // millis part fails to parse.
            storedExpTime.setTime(expDateFormat.parse(expDateString));
            return storedExpTime;
        }
        catch (ParseException e)
        {
            GreenlightLogger.getLog().exception(e, "Exception parsing expiration date. Please contact Torbetix Support.");
            return null;
        }
    }

}
