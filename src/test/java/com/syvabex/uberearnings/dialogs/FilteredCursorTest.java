/*
 * Tests FilteredCursor, which wraps the provider's period cursor and is expected to keep only rows
 * that pass every filter given to its constructor. Periods are written through TestData starting
 * at odometer 100. The filter helper turns (position, value) pairs into the twelve constructor
 * arguments, leaving the others null and the recent span at NO. The keeps helper walks the result
 * and checks which period ids survive, so each case lists the rows a filter must keep and those it
 * must drop. The cases cover recent spans, date, weekday and time-of-day ranges, numeric ranges on
 * derived values rounded to cents, and cursor movement over the kept rows.
 */
package com.syvabex.uberearnings.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.util.Pair;

import com.syvabex.uberearnings.TestData;
import com.syvabex.uberearnings.data.TripContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilteredCursorTest {

    /**
     * Millisecond lengths of an hour, a day and a minute. NO is passed where the recent span or a
     * long bound is unset, and NF where a float bound is unset.
     */
    private static final long H = 3600000L, D = 24 * H, MIN = 60000L, NO = -58347L;
    private static final float NF = -58347f;
    // Positions of the filters among the FilteredCursor constructor arguments after the cursor.
    private static final int RECENT = 0, DAY = 1, WEEK = 2, INIT = 3, FIN = 4, EARN = 5, DIST = 6, DUR = 7,
            TRIPS = 8, PER_DIST = 9, PER_HOUR = 10, PER_TRIP = 11;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** A period from odometer 100. */
    private long add(long initial, long fin, float odo, float earnings, float perHour, int trips) {
        // The end reading is 100 + odo, so odo is the distance driven.
        return ContentUris.parseId(TestData.period(resolver, initial, fin, 100f, 100f + odo, earnings, perHour, trips));
    }

    private long at(long initial) {
        // Distance, earnings and trip count are fixed, so only the start time varies between
        // calls.
        return add(initial, initial + H, 10f, 20f, 10f, 2);
    }

    /** The provider's period cursor filtered by the given (position, value) pairs, other filters off. */
    @SuppressWarnings("unchecked")
    private FilteredCursor filter(Object... set) {
        // One slot per filter, in constructor order after the cursor; each slot left null is
        // passed as null.
        Object[] f = new Object[12];
        // The recent-span slot starts at NO rather than null, so it stays off unless a pair names
        // RECENT.
        f[RECENT] = (int) NO;
        for (int i = 0; i < set.length; i += 2) {
            // Pairs alternate position then value. A value of the wrong type for its slot fails at
            // the casts below with ClassCastException.
            f[(Integer) set[i]] = set[i + 1];
        }
        // Rows come in ascending _id order. movesMapToMatchedRowsOnly relies on this when it
        // expects earnings 2, 4 and 5 at positions 0, 1 and 2.
        Cursor all = resolver.query(TripContract.PeriodContract.contentUri, null, null, null, "_id");
        return new FilteredCursor(all, (Integer) f[0], (Pair<Long, Long>) f[1], (String) f[2],
                (Pair<Long, Long>) f[3], (Pair<Long, Long>) f[4], (Pair<Float, Float>) f[5],
                (Pair<Float, Float>) f[6], (Pair<Float, Float>) f[7], (Pair<Integer, Integer>) f[8],
                (Pair<Float, Float>) f[9], (Pair<Float, Float>) f[10], (Pair<Float, Float>) f[11]);
    }

    /** Asserts that the filter keeps the ids in {@code in} and drops those in {@code out}. */
    private void keeps(Object[] set, long[] in, long... out) {
        List<Long> got = new ArrayList<>();
        Cursor c = filter(set);
        while (c.moveToNext()) {
            got.add(c.getLong(c.getColumnIndex("_id")));
        }
        c.close();
        for (long id : in) {
            // Messages carry the filter pairs and every id kept, so a failure shows the whole
            // result.
            assertTrue(Arrays.toString(set) + " keeps " + id + " " + got, got.contains(id));
        }
        for (long id : out) {
            assertFalse(Arrays.toString(set) + " drops " + id + " " + got, got.contains(id));
        }
    }

    /**
     * Varargs wrappers make a call read as keeps(by(...), in(...), dropped ids). Without in, the
     * kept ids would run into the dropped varargs.
     */
    private static Object[] by(Object... set) {
        return set;
    }

    private static long[] in(long... ids) {
        return ids;
    }

    /**
     * clear() zeroes seconds and milliseconds, so the result is exactly that minute in the default
     * time zone; the month is zero-based, as the Calendar constants give it.
     */
    private static long date(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static long plus(Calendar from, int field, int amount) {
        // Works on a clone, so a Calendar such as noon is reused unchanged by later calls.
        Calendar c = (Calendar) from.clone();
        c.add(field, amount);
        return c.getTimeInMillis();
    }

    @Test
    public void keepsOnlyPeriodsPassingEveryActiveFilter() {
        long now = System.currentTimeMillis();
        long recentBig = add(now - 2 * D, now - 2 * D + H, 10f, 40f, 10f, 3);
        add(now - 2 * D, now - 2 * D + H, 10f, 12f, 10f, 3);
        add(now - 40 * D, now - 40 * D + H, 10f, 40f, 10f, 3);

        // RECENT 5 is the last-30-days span, and EARN has no upper bound. The 12-earning period
        // fails on earnings and the 40-day-old one fails on age.
        FilteredCursor c = filter(RECENT, 5, EARN, new Pair<>(15f, NF));

        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals(recentBig, c.getLong(c.getColumnIndex("_id")));
        c.close();
    }

    @Test
    public void recentSpansKeepTodayThisMondayWeekThisMonthAndTheLastDays() {
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        long today = at(noon.getTimeInMillis());
        long yesterday = at(plus(noon, Calendar.DATE, -1));
        long lastYear = at(plus(noon, Calendar.YEAR, -1));
        long weekAgo = at(plus(noon, Calendar.DATE, -7));
        // Outside the Monday-based week but inside the Sunday-based one: the Sunday before this
        // week's Monday, or tomorrow (a Monday) when today is Sunday.
        int dow = noon.get(Calendar.DAY_OF_WEEK);
        // On a Wednesday dow is 4, so the offset is SUNDAY - 4 = -3, the Sunday just before this
        // week's Monday.
        long otherWeek = at(plus(noon, Calendar.DATE, dow == Calendar.SUNDAY ? 1 : Calendar.SUNDAY - dow));
        Calendar first = (Calendar) noon.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        long monthStart = at(first.getTimeInMillis());
        // The day before the first of the month always falls in the previous month.
        long lastMonth = at(plus(first, Calendar.DATE, -1));
        long now = System.currentTimeMillis();
        // These sit one minute either side of the 7, 15 and 30 day limits counted back from now;
        // future starts a day ahead.
        long in7 = at(now - 7 * D + MIN), out7 = at(now - 7 * D - MIN), future = at(now + D);
        long in15 = at(now - 15 * D + MIN), out15 = at(now - 15 * D - MIN);
        long in30 = at(now - 30 * D + MIN), out30 = at(now - 30 * D - MIN);

        // Codes 0 to 5 are today, this Monday-based week, this month, and the last 7, 15 and 30
        // days. The 7 and 30 day spans still keep a period starting tomorrow.
        keeps(by(RECENT, 0), in(today), yesterday, lastYear);
        keeps(by(RECENT, 1), in(today), otherWeek, weekAgo, lastYear);
        keeps(by(RECENT, 2), in(today, monthStart), lastMonth, lastYear);
        keeps(by(RECENT, 3), in(in7, future, today), out7, in15);
        keeps(by(RECENT, 4), in(in15, in7), out15, in30);
        keeps(by(RECENT, 5), in(in30, future), out30);
    }

    @Test
    public void dayRangeWeekDaysAndTimesOfDayAreInclusive() {
        // July 9 2023 is a Sunday, so these dates run Sunday to Thursday and meet at midnight. The
        // other two are a Saturday and a Monday in the neighbouring years.
        long sun9 = at(date(2023, Calendar.JULY, 9, 23, 59));
        long mon10 = at(date(2023, Calendar.JULY, 10, 0, 0));
        long wed12 = at(date(2023, Calendar.JULY, 12, 23, 59));
        long thu13 = at(date(2023, Calendar.JULY, 13, 0, 0));
        long sat2022 = at(date(2022, Calendar.DECEMBER, 31, 12, 0));
        long mon2024 = at(date(2024, Calendar.JANUARY, 1, 12, 0));
        // The bounds' time of day is ignored.
        long to = date(2023, Calendar.JULY, 12, 0, 0);
        // Running from 23:59 on the 10th to 00:00 on the 12th still keeps both whole days: mon10
        // at midnight and wed12 at 23:59.
        keeps(by(DAY, new Pair<>(date(2023, Calendar.JULY, 10, 23, 59), to)), in(mon10, wed12),
                sun9, thu13, sat2022, mon2024);
        // NO as the lower bound leaves the start open, so the 2022 Saturday is kept.
        keeps(by(DAY, new Pair<>(NO, to)), in(sun9, mon10, wed12, sat2022), thu13, mon2024);

        // "26" keeps only the Mondays and "17" the Sunday and Saturday, in line with
        // Calendar.DAY_OF_WEEK numbering; an empty string drops all six.
        keeps(by(WEEK, "26"), in(mon10, mon2024), sun9, wed12, thu13, sat2022);
        keeps(by(WEEK, "17"), in(sun9, sat2022), mon10, wed12, mon2024);
        keeps(by(WEEK, ""), in(), sun9, mon10, wed12, thu13, sat2022, mon2024);

        long day = date(2023, Calendar.JULY, 20, 0, 0);
        long t929 = day + 9 * H + 29 * MIN, t930 = day + 9 * H + 30 * MIN;
        // t1715 adds 59 seconds, to check that seconds do not push a time past a 17:15 bound.
        long t1715 = day + 17 * H + 15 * MIN + 59000L, t1716 = day + 17 * H + 16 * MIN;
        long a = add(t929, t930, 10f, 20f, 10f, 2);
        long b = add(t930, t1716, 10f, 20f, 10f, 2);
        long c = add(t1715, t929, 10f, 20f, 10f, 2);
        long d = add(t1716, t1715, 10f, 20f, 10f, 2);
        // The bounds' date (another day) is ignored.
        Pair<Long, Long> hours = new Pair<>(date(2001, Calendar.MAY, 3, 9, 30), date(2001, Calendar.MAY, 3, 17, 15));
        // INIT keeps b starting at 9:30 and c at 17:15:59, and drops a at 9:29 and d at 17:16. The
        // end times mirror this, so FIN keeps a and d.
        keeps(by(INIT, hours), in(b, c), a, d);
        keeps(by(FIN, hours), in(a, d), b, c);
    }

    @Test
    public void numericRangesAreInclusiveOnDerivedValuesRoundedToCents() {
        //                                                        distance duration per dist per trip
        long a = add(0, 90 * MIN, 4f, 10f, 12.344f, 2);        // 4        1.5 h    2.5      5
        long b = add(0, H, 50f, 20f, 20.006f, 3);              // 50       1 h      0.4      6.67
        long c = add(0, 2 * H, 5f, 20.01f, 12.346f, 4);        // 5        2 h      4.0      5.0
        long d = add(0, 15 * MIN, 50.5f, 9.99f, 20.004f, 1);   // 50.5     0.25 h   0.2      9.99

        // Bounds are inclusive: a at 10 and b at 20 pass, while c at 20.01 and d at 9.99 fail.
        // With NF as the upper bound, c passes too.
        keeps(by(EARN, new Pair<>(10f, 20f)), in(a, b), c, d);
        keeps(by(EARN, new Pair<>(10f, NF)), in(a, b, c), d);
        // Distance is the end minus the start odometer, so 5 and 50 are kept and 4 and 50.5 are
        // not.
        keeps(by(DIST, new Pair<>(5f, 50f)), in(b, c), a, d);
        keeps(by(DUR, new Pair<>(1.5f, 2f)), in(a, c), b, d);
        keeps(by(TRIPS, new Pair<>(1, 2)), in(a, d), b, c);
        // d's 9.99 / 50.5 is 0.1978, which rounds to 0.20 and meets the lower bound.
        keeps(by(PER_DIST, new Pair<>(0.2f, 0.4f)), in(b, d), a, c);
        // The per-hour figures round to 12.34, 20.01, 12.35 and 20.00, so only c and d fall within
        // 12.35 to 20.
        keeps(by(PER_HOUR, new Pair<>(12.35f, 20f)), in(c, d), a, b);
        // b's 20 / 3 rounds to 6.67 and passes. c's 20.01 / 4 is 5.0025, rounds to 5.00 and fails.
        keeps(by(PER_TRIP, new Pair<>(6.67f, 9.99f)), in(b, d), a, c);
    }

    @Test
    public void movesMapToMatchedRowsOnly() {
        // Earnings run 1 to 5 by index, and the third row has 9 trips. With earnings 2 to 5 and
        // exactly one trip, the kept rows are those earning 2, 4 and 5.
        int[] trips = {1, 1, 9, 1, 1};
        for (int i = 0; i < 5; i++) {
            add(0, H, 10f, i + 1, 10f, trips[i]);
        }
        FilteredCursor c = filter(EARN, new Pair<>(2f, 5f), TRIPS, new Pair<>(1, 1));
        int col = c.getColumnIndex("period_earnings");

        assertEquals(3, c.getCount());
        assertTrue(c.isBeforeFirst() && c.getPosition() == -1);
        assertTrue(c.moveToNext() && c.isFirst());
        assertEquals(2f, c.getFloat(col), 0f);
        assertTrue(c.moveToLast() && c.isLast());
        assertEquals(5f, c.getFloat(col), 0f);
        // Position 1 of the filtered cursor maps to the row earning 4, skipping the filtered-out
        // 3.
        assertTrue(c.moveToPrevious() && c.getPosition() == 1 && !c.isFirst() && !c.isLast());
        assertEquals(4f, c.getFloat(col), 0f);
        assertTrue(c.moveToPosition(0) && c.move(2));
        assertEquals(5f, c.getFloat(col), 0f);
        // Moving past the last kept row fails and leaves the position at the count, 3.
        assertFalse(c.moveToNext());
        assertTrue(c.isAfterLast() && c.getPosition() == 3);
        // Position -1 returns false, yet it still puts the cursor before the first row.
        assertFalse(c.moveToPosition(-1));
        assertTrue(c.isBeforeFirst());
        c.close();

        FilteredCursor empty = filter(EARN, new Pair<>(100f, 200f));
        // With no kept rows, the cursor is before the first row and after the last at once.
        assertTrue(empty.getCount() == 0 && empty.isBeforeFirst() && empty.isAfterLast());
        assertFalse(empty.moveToFirst() || empty.isFirst() || empty.isLast());
        empty.close();
    }
}
