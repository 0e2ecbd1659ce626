/*
 * Checks the Spanish phrases TimeAgo.format gives for past times, at the first and last minute of
 * each bucket, plus null, future and zoned input. Every time is built from TimeAgo.now(), the
 * clock the formatter reads, and is written with the patterns it parses.
 */
package com.gartaza.redremax.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeAgoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** That many whole minutes and half a minute before the time TimeAgo reads. */
    private static String minutesAgo(long minutes) {
        // The extra half minute keeps the elapsed time mid-minute, so the milliseconds between
        // building the string and formatting it cannot cross a bucket edge. For example, minutes 2
        // gives now minus 150000 ms.
        Date date = new Date(TimeAgo.now().getTime() - minutes * 60000 - 30000);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
    }

    private String format(long minutes) throws ParseException {
        return TimeAgo.format(minutesAgo(minutes), context);
    }

    @Test
    public void eachBucketFromItsFirstToItsLastMinute() throws ParseException {
        // Counts are in minutes: 1440 is a day, 43200 thirty days and 525600 a year. Hours and
        // days are whole and rounded down, so 90 minutes reads "1 horas", 1439 reads 23 and 2520
        // reads "1 días".
        assertEquals("menos de un minuto atrás", format(0));
        assertEquals("1 minuto", format(1));
        assertEquals("2 minutos atrás", format(2));
        assertEquals("44 minutos atrás", format(44));
        assertEquals("cerca de una hora atrás", format(45));
        assertEquals("cerca de una hora atrás", format(89));
        assertEquals("cerca de 1 horas atrás", format(90));
        assertEquals("cerca de 23 horas atrás", format(1439));
        assertEquals("1 día atrás", format(1440));
        assertEquals("1 día atrás", format(2519));
        assertEquals("1 días atrás", format(2520));
        assertEquals("29 días atrás", format(43199));
        assertEquals("cerca de un mes atrás", format(43200));
        assertEquals("cerca de un mes atrás", format(86399));
        assertEquals("2 meses atrás", format(86400));
        assertEquals("12 meses atrás", format(525599));
        assertEquals("cerca de un año atrás", format(525600));
        assertEquals("cerca de un año atrás", format(655199));
        assertEquals("más de un año atrás", format(655200));
        assertEquals("más de un año atrás", format(914399));
        assertEquals("casi 2 años atrás", format(914400));
        assertEquals("casi 2 años atrás", format(1051199));
        assertEquals("cerca de 2 años atrás", format(1051200));
        assertEquals("cerca de 3 años atrás", format(1576800));
    }

    @Test
    public void noDateAndFutureDatesGiveNothing() throws ParseException {
        // A null string and a time two minutes ahead both give null rather than a phrase.
        assertNull(TimeAgo.format(null, context));
        Date later = new Date(TimeAgo.now().getTime() + 120000);
        assertNull(TimeAgo.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(later), context));
    }

    @Test
    public void aZoneOffsetIsReadAndOtherTextRefused() throws ParseException {
        // 330000 ms is five and a half minutes, which reads as 5. The Z pattern writes the local
        // offset, which the formatter must read back.
        Date fiveMinutesAgo = new Date(TimeAgo.now().getTime() - 330000);
        String withZone = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault()).format(fiveMinutesAgo);
        assertEquals("5 minutos atrás", TimeAgo.format(withZone, context));
        try {
            TimeAgo.format("ayer", context);
            throw new AssertionError("unparseable text was accepted");
        } catch (ParseException expected) {
            // the second pattern's exception reaches the caller
        }
    }
}
