package com.syvabex.uberearnings.dialogs;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// A filter value or bound of -58347 means that filter or bound is not set
public class FilteredCursor extends CursorWrapper {

    /**
     * Positions in the wrapped cursor of the rows that passed every filter, in cursor order. Index
     * i of this cursor maps to matchedPositions.get(i).
     */
    private List<Integer> matchedPositions = new ArrayList<>();

    // Index of the current pos in the filtered cursor
    private int currentIndex;


    /**
     * Scans the whole wrapped cursor once, so later changes to the underlying data are not seen. A
     * null Pair or null day string disables that filter, and so does -58347 in one bound. All the
     * rest are inclusive ranges.
     */
    public FilteredCursor(Cursor cursor, int timeFilter, Pair<Long, Long> dateFilter, String dayOfWeekFilter,
                   Pair<Long, Long> initialTimeFilter, Pair<Long, Long> finalTimeFilter, Pair<Float, Float> earningsFilter,
                   Pair<Float, Float> distanceFilter, Pair<Float, Float> durationFilter, Pair<Integer, Integer> tripsFilter,
                   Pair<Float, Float> earningsPerMilesFilter, Pair<Float, Float> earningsPerHourFilter,
                   Pair<Float, Float> earningsPerTripFilter) {
        super(cursor);
        currentIndex = -1;

        // Iterate cursor; a row that fails any filter that is set is not added to the filtered rows
        while (cursor.moveToNext()) {
            if (failsTimeSpan(timeFilter, cursor))
                continue;
            if (failsDateRange(dateFilter, cursor))
                continue;
            if (failsDayOfWeek(dayOfWeekFilter, cursor))
                continue;
            if (failsInitialTimeOfDay(initialTimeFilter, cursor))
                continue;
            if (failsFinalTimeOfDay(finalTimeFilter, cursor))
                continue;
            if (failsEarnings(earningsFilter, cursor))
                continue;
            if (failsDistance(distanceFilter, cursor))
                continue;
            if (failsDuration(durationFilter, cursor))
                continue;
            if (failsTripCount(tripsFilter, cursor))
                continue;
            if (failsEarningsPerMile(earningsPerMilesFilter, cursor))
                continue;
            if (failsEarningsPerHour(earningsPerHourFilter, cursor))
                continue;
            if (failsEarningsPerTrip(earningsPerTripFilter, cursor))
                continue;

            // Got this far, add position
            matchedPositions.add(cursor.getPosition());
        }

        // Move the original cursor back to position -1
        cursor.moveToPosition(-1);
    }

    // Check if record at < cursor > pos is outside the time span filter: today, this week, this month,
    // last 7, 15 or 30 days
    private boolean failsTimeSpan(int timeFilter, Cursor cursor) {
        // Any code other than 0 to 5 also filters nothing, because the switch falls through to
        // return false.
        if (timeFilter == -58347)
            return false;

        int initialTimeColIndex = cursor.getColumnIndex("period_initial_time");
        long initialDate = cursor.getLong(initialTimeColIndex);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(initialDate);
        Calendar now = Calendar.getInstance();

        switch (timeFilter) {
            case 0:
                return !(cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) &&
                         cal.get(Calendar.YEAR) == now.get(Calendar.YEAR));
            case 1:
                // Weeks start on Monday for both calendars, so a Sunday record counts as part of
                // the week that began the Monday before. Both are compared at that Monday, so a
                // week that spans New Year keeps one year.
                cal.setFirstDayOfWeek(Calendar.MONDAY);
                now.setFirstDayOfWeek(Calendar.MONDAY);
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                now.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                return !(cal.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR) &&
                         cal.get(Calendar.YEAR) == now.get(Calendar.YEAR));
            case 2:
                return !(cal.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
                         cal.get(Calendar.YEAR) == now.get(Calendar.YEAR));
            case 3:
                // 604800000 ms is 7 days, 1296000000 is 15 days and 2592000000 is 30 days. A
                // record exactly at the limit is kept, and so is any record dated in the future.
                return !(now.getTimeInMillis() - initialDate <= 604800000L);
            case 4:
                return !(now.getTimeInMillis() - initialDate <= 1296000000L);
            case 5:
                return !(now.getTimeInMillis() - initialDate <= 2592000000L);
        }
        return false;
    }

    // Check if record at < cursor > pos fails date range filter (default or custom set by user)
    private boolean failsDateRange(Pair<Long, Long> dateFilter, Cursor cursor) {
        if (dateFilter == null)
            return false;

        // Only year and day of year are compared, so both bounds are inclusive whole days and
        // their time of day does not matter.
        int initialTimeColIndex = cursor.getColumnIndex("period_initial_time");
        long initialDate = cursor.getLong(initialTimeColIndex);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(initialDate);

        // First date of range (default or custom set by user)
        if (dateFilter.first != -58347L) {
            Calendar boundCal = Calendar.getInstance();
            boundCal.setTimeInMillis(dateFilter.first);
            if (cal.get(Calendar.YEAR) < boundCal.get(Calendar.YEAR))
                return true;
            if (cal.get(Calendar.YEAR) == boundCal.get(Calendar.YEAR) &&
                    cal.get(Calendar.DAY_OF_YEAR) < boundCal.get(Calendar.DAY_OF_YEAR))
                return true;
        }

        // Second date of range (default or custom set by user)
        if (dateFilter.second != -58347L) {
            Calendar boundCal = Calendar.getInstance();
            boundCal.setTimeInMillis(dateFilter.second);
            if (cal.get(Calendar.YEAR) > boundCal.get(Calendar.YEAR))
                return true;
            if (cal.get(Calendar.YEAR) == boundCal.get(Calendar.YEAR) &&
                    cal.get(Calendar.DAY_OF_YEAR) > boundCal.get(Calendar.DAY_OF_YEAR))
                return true;
        }

        return false;
    }

    // Check if record at < cursor > pos fails day of week filter
    private boolean failsDayOfWeek(String dayOfWeekFilter, Cursor cursor) {
        if (dayOfWeekFilter == null)
            return false;

        int initialTimeColIndex = cursor.getColumnIndex("period_initial_time");
        long initialDate = cursor.getLong(initialTimeColIndex);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(initialDate);

        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). The filter is a string of
        // those digits, so "26" keeps only Monday and Friday records. An empty string rejects
        // every row.
        return !dayOfWeekFilter.contains(String.valueOf(cal.get(Calendar.DAY_OF_WEEK)));
    }

    // Check if record at < cursor > pos fails initial time of day filter (default or custom set by user)
    private boolean failsInitialTimeOfDay(Pair<Long, Long> initialTimeOfDayFilter, Cursor cursor) {
        if (initialTimeOfDayFilter == null)
            return false;

        // Only hour and minute are compared, so the bounds are inclusive to the minute and their
        // date part is ignored. The range does not wrap past midnight, so a first bound later than
        // the second rejects every row.
        int initialTimeColIndex = cursor.getColumnIndex("period_initial_time");
        long initialDate = cursor.getLong(initialTimeColIndex);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(initialDate);

        // First time of range (default or custom set by user)
        if (initialTimeOfDayFilter.first != -58347L) {
            Calendar boundCal = Calendar.getInstance();
            boundCal.setTimeInMillis(initialTimeOfDayFilter.first);
            if (cal.get(Calendar.HOUR_OF_DAY) < boundCal.get(Calendar.HOUR_OF_DAY))
                return true;
            if (cal.get(Calendar.HOUR_OF_DAY) == boundCal.get(Calendar.HOUR_OF_DAY) &&
                    cal.get(Calendar.MINUTE) < boundCal.get(Calendar.MINUTE))
                return true;
        }

        // Second time of range (default or custom set by user)
        if (initialTimeOfDayFilter.second != -58347L) {
            Calendar boundCal = Calendar.getInstance();
            boundCal.setTimeInMillis(initialTimeOfDayFilter.second);
            if (cal.get(Calendar.HOUR_OF_DAY) > boundCal.get(Calendar.HOUR_OF_DAY))
                return true;
            if (cal.get(Calendar.HOUR_OF_DAY) == boundCal.get(Calendar.HOUR_OF_DAY) &&
                    cal.get(Calendar.MINUTE) > boundCal.get(Calendar.MINUTE))
                return true;
        }

        return false;
    }

    // Check if record at < cursor > pos fails final time of day filter (default or custom set by user)
    private boolean failsFinalTimeOfDay(Pair<Long, Long> finalTimeOfDayFilter, Cursor cursor) {
        if (finalTimeOfDayFilter == null)
            return false;

        // Same hour and minute test as the initial time filter, but applied to the period's final
        // time.
        int finalTimeColIndex = cursor.getColumnIndex("period_final_time");
        long finalDate = cursor.getLong(finalTimeColIndex);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(finalDate);

        // First time of range (default or custom set by user)
        if (finalTimeOfDayFilter.first != -58347L) {
            Calendar boundCal = Calendar.getInstance();
            boundCal.setTimeInMillis(finalTimeOfDayFilter.first);
            if (cal.get(Calendar.HOUR_OF_DAY) < boundCal.get(Calendar.HOUR_OF_DAY))
                return true;
            if (cal.get(Calendar.HOUR_OF_DAY) == boundCal.get(Calendar.HOUR_OF_DAY) &&
                    cal.get(Calendar.MINUTE) < boundCal.get(Calendar.MINUTE))
                return true;
        }

        // Second time of range (default or custom set by user)
        if (finalTimeOfDayFilter.second != -58347L) {
            Calendar boundCal = Calendar.getInstance();
            boundCal.setTimeInMillis(finalTimeOfDayFilter.second);
            if (cal.get(Calendar.HOUR_OF_DAY) > boundCal.get(Calendar.HOUR_OF_DAY))
                return true;
            if (cal.get(Calendar.HOUR_OF_DAY) == boundCal.get(Calendar.HOUR_OF_DAY) &&
                    cal.get(Calendar.MINUTE) > boundCal.get(Calendar.MINUTE))
                return true;
        }

        return false;
    }

    // Check if record at < cursor > pos fails earnings filter
    private boolean failsEarnings(Pair<Float, Float> earningsFilter, Cursor cursor) {
        if (earningsFilter == null)
            return false;
        int periodEarningsColIndex = cursor.getColumnIndex("period_earnings");
        float periodEarnings = cursor.getFloat(periodEarningsColIndex);

        return (earningsFilter.first != -58347.0F && earningsFilter.first > periodEarnings) ||
                (earningsFilter.second != -58347.0F && earningsFilter.second < periodEarnings);
    }

    // Check if record at < cursor > pos fails distance filter
    private boolean failsDistance(Pair<Float, Float> distanceFilter, Cursor cursor) {
        if (distanceFilter == null)
            return false;
        int periodInitialOdoColIndex = cursor.getColumnIndex("period_initial_odo");
        int periodFinalOdoColIndex = cursor.getColumnIndex("period_final_odo");
        // Distance is the final odometer reading minus the initial one, in the same units as the
        // odometer columns.
        float periodDistance = cursor.getFloat(periodFinalOdoColIndex) - cursor.getFloat(periodInitialOdoColIndex);

        return (distanceFilter.first != -58347.0F && distanceFilter.first > periodDistance) ||
               (distanceFilter.second != -58347.0F && distanceFilter.second < periodDistance);
    }

    // Check if record at < cursor > pos fails duration filter
    // Duration is converted from milliseconds to hours
    private boolean failsDuration(Pair<Float, Float> durationFilter, Cursor cursor) {
        if (durationFilter == null)
            return false;
        int periodInitialTimeColIndex = cursor.getColumnIndex("period_initial_time");
        int periodFinalTimeColIndex = cursor.getColumnIndex("period_final_time");
        // Multiplying by 2.5e-6 and dividing by 9 is the same as dividing by 3,600,000, which
        // turns milliseconds into hours. For example, 5,400,000 ms gives 1.5 hours.
        float periodDuration = (cursor.getLong(periodFinalTimeColIndex) - cursor.getLong(periodInitialTimeColIndex)) * 2.5e-06f / 9.0f; // In hours

        return (durationFilter.first != -58347.0F && durationFilter.first > periodDuration) ||
               (durationFilter.second != -58347.0F && durationFilter.second < periodDuration);
    }

    // Check if record at < cursor > pos fails trips filter
    private boolean failsTripCount(Pair<Integer, Integer> tripsFilter, Cursor cursor) {
        if (tripsFilter == null)
            return false;
        int periodNumberOfTripsColIndex = cursor.getColumnIndex("period_number_of_trips");
        int numberOfTrips = cursor.getInt(periodNumberOfTripsColIndex);

        return (tripsFilter.first != -58347 && tripsFilter.first > numberOfTrips) ||
               (tripsFilter.second != -58347 && tripsFilter.second < numberOfTrips);
    }

    // Check if record at < cursor > pos fails earnings per mile filter
    private boolean failsEarningsPerMile(Pair<Float, Float> earningsPerMileFilter, Cursor cursor) {
        if (earningsPerMileFilter == null)
            return false;
        int periodEarningsColIndex = cursor.getColumnIndex("period_earnings");
        int periodInitialOdoColIndex = cursor.getColumnIndex("period_initial_odo");
        int periodFinalOdoColIndex = cursor.getColumnIndex("period_final_odo");
        // Rounded to two decimals before comparing, so the bounds apply to the value as shown. For
        // example, 12.345 times 100 is 1234.5, which rounds to 1235 and gives 12.35.
        float earningsPerMile = Math.round((cursor.getFloat(periodEarningsColIndex) /
                (cursor.getFloat(periodFinalOdoColIndex) - cursor.getFloat(periodInitialOdoColIndex))) * 100) / 100f;

        return (earningsPerMileFilter.first != -58347.0F && earningsPerMileFilter.first > earningsPerMile) ||
               (earningsPerMileFilter.second != -58347.0F && earningsPerMileFilter.second < earningsPerMile);
    }

    // Check if record at < cursor > pos fails earnings per hour filter
    private boolean failsEarningsPerHour(Pair<Float, Float> earningsPerHourFilter, Cursor cursor) {
        if (earningsPerHourFilter == null)
            return false;
        int periodEarningsPerHourColIndex = cursor.getColumnIndex("period_earning_per_hour");
        // The per-hour value is read from its own column rather than worked out here, then rounded
        // to two decimals like the other ratios.
        float earningPerHour = Math.round(cursor.getFloat(periodEarningsPerHourColIndex) * 100) / 100f;
        return (earningsPerHourFilter.first != -58347.0F && earningsPerHourFilter.first > earningPerHour) ||
                (earningsPerHourFilter.second != -58347.0F && earningsPerHourFilter.second < earningPerHour);
    }

    // Check if record at < cursor > pos fails earnings per trip filter
    private boolean failsEarningsPerTrip(Pair<Float, Float> earningsPerTripFilter, Cursor cursor) {
        if (earningsPerTripFilter == null)
            return false;
        int periodEarningsColIndex = cursor.getColumnIndex("period_earnings");
        int periodTripsColIndex = cursor.getColumnIndex("period_number_of_trips");
        // Trip count is read as a float, so the division is floating point and does not truncate.
        float earningsPerTrip = Math.round((cursor.getFloat(periodEarningsColIndex) /
                cursor.getFloat(periodTripsColIndex)) * 100) / 100f;

        return (earningsPerTripFilter.first != -58347.0F && earningsPerTripFilter.first > earningsPerTrip) ||
               (earningsPerTripFilter.second != -58347.0F && earningsPerTripFilter.second < earningsPerTrip);
    }

    /**
     * Count and position refer to the filtered rows only, never to the wrapped cursor.
     */
    @Override
    public int getCount() {
        return matchedPositions.size();
    }

    @Override
    public int getPosition() {
        return currentIndex;
    }

    @Override
    public final boolean isAfterLast() {
        // With no matched rows the cursor is both before first and after last at once, as an empty
        // cursor is.
        return getCount() == 0 || currentIndex == getCount();
    }

    @Override
    public final boolean isBeforeFirst() {
        return getCount() == 0 || currentIndex == -1;
    }

    @Override
    public final boolean isFirst() {
        return currentIndex == 0 && getCount() != 0;
    }

    @Override
    public final boolean isLast() {
        final int cnt = getCount();
        return currentIndex == (cnt - 1) && cnt != 0;
    }

    @Override
    public final boolean move(int offset) {
        return moveToPosition(currentIndex + offset);
    }

    @Override
    public final boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public final boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public final boolean moveToNext() {
        return moveToPosition(currentIndex + 1);
    }

    @Override
    public boolean moveToPosition(int position) {
        boolean moved = false;
        final int cnt = getCount();

        if (position >= cnt) {
            currentIndex = cnt;
        } else if (position < 0) {
            currentIndex = -1;
        } else {
            int wrappedPosition = matchedPositions.get(position);
            if (wrappedPosition == -1) {
                moved = true;
            } else {
                moved = super.moveToPosition(wrappedPosition);
            }
            if (moved)
                currentIndex = position;
            else
                currentIndex = -1;
        }
        return moved;
    }

    @Override
    public final boolean moveToPrevious() {
        return moveToPosition(currentIndex - 1);
    }
}
