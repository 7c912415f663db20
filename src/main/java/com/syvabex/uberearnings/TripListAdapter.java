/*
 * Binds each row of a trip cursor to a list item showing a trip number or home icon, a start time,
 * a cancelled label, a multiplier badge and one value column. newView inflates the item once and
 * keeps its child views in a ViewHolder tag, and bindView reads that tag and the current cursor
 * row to fill them. The value shown, the distance unit, and the averages, maxima and minima used
 * for coloring are read from fields of the PeriodActivity that hosts the list. Private helpers
 * format distances and minute durations and turn a value into a green or red shade.
 */
package com.syvabex.uberearnings;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TripListAdapter extends CursorAdapter {

    /**
     * The context must be a PeriodActivity, since CursorAdapter hands this same context to
     * bindView, which casts it. Flags of 0 register no content observer, so a changed cursor has
     * to be swapped in by the caller.
     */
    public TripListAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Inflate a view
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Passing false inflates with the parent's layout params but leaves attaching the row to
        // the ListView.
        View rootView = layoutInflater.inflate(R.layout.trip_list_item, parent, false);

        // Capture references to views inside a holder to allow faster access
        ViewHolder holder = new ViewHolder();
        holder.tripNumber = (TextView) rootView.findViewById(R.id.trip_number_textview);
        holder.initialTime = (TextView) rootView.findViewById(R.id.trip_initial_time_textview);
        holder.cancelled = (TextView) rootView.findViewById(R.id.trip_list_item_cancelled);
        holder.multiplier = (TextView) rootView.findViewById(R.id.multiplier_textview);
        holder.income = (TextView) rootView.findViewById(R.id.trip_income_textview);
        // bindView depends on this tag being set, because recycled rows reach it without passing
        // through newView again.
        rootView.setTag(holder);

        return rootView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Get access to the activity
        PeriodActivity activity = (PeriodActivity) context;

        // Get access to the view holder
        ViewHolder holder = (ViewHolder) view.getTag();

        // Get all column indexes
        final int COL_INDEX_TRIP_NUMBER = cursor.getColumnIndexOrThrow("basic_trip_info_trip_number");
        // Each lookup throws IllegalArgumentException when the query did not return that column,
        // so the cursor must carry every column listed here.
        int COL_INDEX_START_TIME = cursor.getColumnIndexOrThrow("basic_trip_info_start_time");
        int COL_INDEX_PICKUP_TIME = cursor.getColumnIndexOrThrow("basic_trip_info_pickup_time");
        int COL_INDEX_FINAL_TIME = cursor.getColumnIndexOrThrow("basic_trip_info_final_time");
        int COL_INDEX_START_ODO = cursor.getColumnIndexOrThrow("basic_trip_info_start_odo");
        int COL_INDEX_PICKUP_ODO = cursor.getColumnIndexOrThrow("basic_trip_info_pickup_odo");
        int COL_INDEX_FINAL_ODO = cursor.getColumnIndexOrThrow("basic_trip_info_final_odo");
        int COL_INDEX_MODE = cursor.getColumnIndexOrThrow("basic_trip_info_mode");
        int COL_INDEX_MULTIPLIER = cursor.getColumnIndexOrThrow("basic_trip_info_multiplier");
        int COL_INDEX_EARNINGS = cursor.getColumnIndexOrThrow("basic_trip_info_earnings");
        int COL_INDEX_EARNINGS_PER_HOUR = cursor.getColumnIndexOrThrow("basic_trip_info_earning_per_hour");

        // Get values to use
        int tripNumber = cursor.getInt(COL_INDEX_TRIP_NUMBER);
        long startTime = cursor.getLong(COL_INDEX_START_TIME);
        // A zero start time means none has been stored yet. Using the current time makes the row
        // show now, e.g. 14:05, instead of the formatted zero epoch.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        long finalTime = cursor.getLong(COL_INDEX_FINAL_TIME);
        int mode = cursor.getInt(COL_INDEX_MODE);
        float multiplier = cursor.getFloat(COL_INDEX_MULTIPLIER);

        // Get helpers
        SimpleDateFormat sdf = new SimpleDateFormat("H:mm", Locale.getDefault());

        // Pre-format data
        String tripNumberString = String.format(Locale.getDefault(), "#%d", tripNumber);
        String timeString = sdf.format(startTime);
        String multiplierString = String.format(Locale.getDefault(), "%.1fx", multiplier);

        // Set values to views
        if (mode == 0 || mode == 2) {
            holder.tripNumber.setText(tripNumberString);
            holder.tripNumber.setBackgroundResource(R.drawable.circle_trip_number);
        } else {
            holder.tripNumber.setText("");
            holder.tripNumber.setBackgroundResource(R.drawable.ic_home);
        }
        holder.initialTime.setText(timeString);
        // Only mode 2 shows the cancelled label. GONE rather than INVISIBLE lets the label take no
        // space on other rows.
        if (mode == 2) {
            holder.cancelled.setVisibility(View.VISIBLE);
        } else {
            holder.cancelled.setVisibility(View.GONE);
        }

        // A zero final time is checked first, so an unfinished row shows the in-progress hint
        // whatever its mode. Text is cleared so that the hint, which only appears on empty text,
        // becomes visible.
        if (finalTime == 0) {
            holder.income.setText("");
            holder.income.setHint(R.string.list_item_in_progress);
        } else if (mode != 0 && mode != 2) {
            holder.income.setText("");
            holder.income.setHint(R.string.list_item_to_home);
        } else {
            // This branch is reached only for finished rows in mode 0 or 2, so mode inside the
            // switch is always 0 or 2. A value outside 0 to 6 sets nothing, and the recycled view
            // keeps its earlier text.
            holder.income.setHint("");

            String unitDist = activity.distanceUnit;

            // value_to_view selects the column shown. Cases 4 to 6 read indexes 0 to 2 of the
            // activity's averages, maxValues and minValues arrays.
            switch (activity.value_to_view) {
                case 0: {
                    // View earnings
                    float earnings = cursor.getFloat(COL_INDEX_EARNINGS);
                    String earningsString = NumberFormat.getCurrencyInstance().format(earnings);
                    holder.income.setText(earningsString);
                    holder.income.setTextColor(ContextCompat.getColor(context, R.color.earningColor));
                    break;
                }
                case 1: {
                    // View distance
                    float distance;
                    float pickupOdo = cursor.getFloat(COL_INDEX_PICKUP_ODO);
                    // A pickup odometer of -1 means no pickup reading, so the whole start-to-final
                    // distance is shown as one number.
                    if (pickupOdo == -1) {
                        // Free ride
                        distance = cursor.getFloat(COL_INDEX_FINAL_ODO) - cursor.getFloat(COL_INDEX_START_ODO);
                        holder.income.setText(formatDistance(distance, unitDist));
                        holder.income.setTextColor(ContextCompat.getColor(context, R.color.distanceColor));
                    } else {
                        // Normal ride
                        distance = cursor.getFloat(COL_INDEX_FINAL_ODO) - pickupOdo;
                        // With start 100, pickup 103 and final 110, this gives 3 for the free part
                        // and 7 for the ride, shown as "3 km | 7 km" for unit km.
                        float distFreeRide = pickupOdo - cursor.getFloat(COL_INDEX_START_ODO);
                        // Set text
                        String totalText = formatDistance(distFreeRide, unitDist) + " | " + formatDistance(distance, unitDist);
                        SpannableString styledText = new SpannableString(totalText);
                        // The first span colors everything before the bar, including the trailing
                        // space. The second colors only the bar and the third colors the rest.
                        int separatorPosition = totalText.indexOf("|");
                        styledText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.freeColor)), 0, separatorPosition, 0);
                        styledText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.averageColor)), separatorPosition, separatorPosition+1, 0);
                        styledText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.distanceColor)), separatorPosition+1, totalText.length(), 0);
                        holder.income.setText(styledText, TextView.BufferType.SPANNABLE);
                    }
                    break;
                }
                case 2: {
                    // View time
                    long pickupTime = cursor.getLong(COL_INDEX_PICKUP_TIME);
                    // A zero pickup time plays the same role here as the -1 odometer in the
                    // distance case, and the whole duration is shown in one color.
                    if (pickupTime == 0) {
                        // Free ride
                        long timeTotal = finalTime - startTime;
                        // 5.0E-5f / 3 equals 1 / 60000, so this converts milliseconds to minutes.
                        // For example, 5,400,000 ms gives 90. formatDuration expects minutes.
                        float minutesTotal = timeTotal*5.0E-5f/3.0f;
                        holder.income.setText(formatDuration(minutesTotal));
                        holder.income.setTextColor(ContextCompat.getColor(context, R.color.durationColor));
                    } else {
                        // Normal ride
                        long timeFreeRide = pickupTime - startTime;
                        // With start at 0, pickup at 600,000 ms and final at 2,400,000 ms, this
                        // gives 10 and 30 minutes, shown as " 10min |  30min", with a leading
                        // space from formatDuration.
                        float freeMinutes =  timeFreeRide*5.0E-5f/3.0f;
                        long timeRide = finalTime - pickupTime;
                        float rideMinutes =  timeRide*5.0E-5f/3.0f;
                        // Set text
                        String totalText = formatDuration(freeMinutes) + " | " + formatDuration(rideMinutes);
                        SpannableString styledText = new SpannableString(totalText);
                        int separatorPosition = totalText.indexOf("|");
                        styledText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.freeColor)), 0, separatorPosition, 0);
                        styledText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.averageColor)), separatorPosition, separatorPosition+1, 0);
                        styledText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.durationColor)), separatorPosition+1, totalText.length(), 0);
                        holder.income.setText(styledText, TextView.BufferType.SPANNABLE);
                    }
                    break;
                }
                case 3: {
                    // View trips
                    int numTrips = (mode == 2) ? 0 : 1;
                    holder.income.setText(String.format(Locale.getDefault(), "%d %s", numTrips, activity.getString(R.string.unit_trips_singular)));
                    holder.income.setTextColor(ContextCompat.getColor(context, R.color.tripsColor));
                    break;
                }
                case 4: {
                    // View earnings / distance
                    float earnings = cursor.getFloat(COL_INDEX_EARNINGS);
                    // With earnings 15 and odometers 100 to 112, this gives 15 / 12 = 1.25 per
                    // unit.
                    float distance = cursor.getFloat(COL_INDEX_FINAL_ODO) - cursor.getFloat(COL_INDEX_START_ODO);
                    // This is total distance from start to final odometer, including the free
                    // part. A zero distance shows 0.
                    float earningsPerDist = distance != 0 ? earnings/distance : 0;
                    String earningsString = NumberFormat.getCurrencyInstance().format(earningsPerDist);
                    holder.income.setText(context.getString(R.string.list_item_earning_per_dist, earningsString, unitDist));
                    setValueColor(holder.income, earningsPerDist, activity.averages[0], activity.maxValues[0], activity.minValues[0]);
                    break;
                }
                case 5: {
                    // View earnings / hour
                    float earningsPerHour = cursor.getFloat(COL_INDEX_EARNINGS_PER_HOUR);
                    String earningsString = NumberFormat.getCurrencyInstance().format(earningsPerHour);
                    holder.income.setText(context.getString(R.string.list_item_earning_per_hour, earningsString));
                    setValueColor(holder.income, earningsPerHour, activity.averages[1], activity.maxValues[1], activity.minValues[1]);
                    break;
                }
                case 6: {
                    // View earnings / trip
                    float earningsPerTrip = cursor.getFloat(COL_INDEX_EARNINGS);
                    String earningsString = NumberFormat.getCurrencyInstance().format(earningsPerTrip);
                    holder.income.setText(context.getString(R.string.list_item_earning_per_trip, earningsString));
                    setValueColor(holder.income, earningsPerTrip, activity.averages[2], activity.maxValues[2], activity.minValues[2]);
                    break;
                }
            }
        }

        // Values up to 1.05 count as no surge. For example, 1.0 hides the badge and 1.5 shows
        // "1.5x". A background resource of 0 removes the circle left by a recycled row.
        if (multiplier > 1.05f) {
            holder.multiplier.setText(multiplierString);
            holder.multiplier.setBackgroundResource(R.drawable.circle_surge);
        } else {
            holder.multiplier.setText("");
            holder.multiplier.setBackgroundResource(0);
        }
    }

    /**
     * Values at or above the average get a green shade and values below it a red shade. Blue is
     * always 0, and the shade is black when the value sits at the average.
     */
    private void setValueColor(TextView view, float value, float average, float max, float min) {
        if (value >= average) {
            view.setTextColor(Color.rgb(0, positiveScale(value, average, max), 0));
        } else {
            view.setTextColor(Color.rgb(negativeScale(value, average, min), 0, 0));
        }
    }

    /**
     * The green channel scales linearly from 0 at the average to 200 at the maximum. With base 20,
     * max 30 and value 25, it returns (5 * 200) / 10 = 100. An average equal to the maximum
     * returns the full 200 and avoids a division by zero.
     */
    private int positiveScale(float val, float base, float maxValue) {
        if (base == maxValue) {
            return 200;
        } else {
            return (int) ((val - base) * 200 / (maxValue - base));
        }
    }

    /**
     * This mirrors positiveScale. With base 20, min 10 and value 15, it returns (5 * 200) / 10 =
     * 100 red. A minimum equal to the average returns 0 and avoids a division by zero.
     */
    private int negativeScale(float val, float base, float minValue) {
        if (base == minValue) {
            return 0;
        } else {
            return (int) ((base - val) * 200 / (base - minValue));
        }
    }

    private String formatDistance(float distance, String unit) {
        // The default-locale formatter shows up to three fraction digits, so 7.25 becomes "7.25
        // km" and 7.0 becomes "7 km".
        NumberFormat formatter = NumberFormat.getInstance();

        return String.format(Locale.getDefault(),"%s %s", formatter.format(distance), unit);
    }

    /**
     * The input is minutes. Up to one fraction digit is kept.
     */
    private String formatDuration(float duration) {
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(1);

        // Calculate
        int hours = ((int) duration)/60;
        // Whole hours come off first and any fraction stays on the minutes. For 125.4 this gives 2
        // hours and 5.4 minutes, shown as "2h 5.4min".
        float minutes = duration - 60*hours;

        // Hours text
        String hourText = "";
        if (hours > 0) {
            hourText = formatter.format(hours) + "h";
        }

        // Minutes text
        String minuteText = "";
        // Minutes are dropped only for whole hours, so 60 gives "1h". With no hours they are
        // always shown, which leaves a leading space, e.g. 0 gives " 0min".
        if (minutes != 0 || hours == 0) {
            minuteText = " " + formatter.format(minutes) + "min";
        }

        return hourText + minuteText;
    }

    /**
     * Holds the child views found once in newView, so that bindView skips a findViewById call for
     * every field on each rebind.
     */
    private static class ViewHolder {
        TextView tripNumber;
        TextView initialTime;
        TextView cancelled;
        TextView multiplier;
        TextView income;
    }
}
