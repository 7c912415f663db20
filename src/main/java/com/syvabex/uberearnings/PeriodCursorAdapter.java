/*
 * Binds rows of a period cursor to list items, each showing an optional date header, start and end
 * times and one statistic chosen by the activity. newView inflates a row once and stores its four
 * TextViews in a ViewHolder tag. bindView reads that tag, formats the row's millisecond times, and
 * looks at the previous row to decide whether the date header appears. It then fills the value
 * column by the activity's selectedValueIndex. Per-unit earnings are coloured by applyTextColor:
 * green above the activity's totals value, red below it, scaled against its max and min stats.
 */
package com.syvabex.uberearnings;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * {@link PeriodCursorAdapter} exposes a list of period information from a {@link
 * android.database.Cursor} to {@link android.widget.ListView}.
 */
public class PeriodCursorAdapter extends CursorAdapter {

    public PeriodCursorAdapter(Context c, Cursor cursor) {
        // Flags of 0 turn off auto-requery and content-observer registration, so the list changes
        // only when a different cursor is given to the adapter.
        super(c, cursor, 0);
    }

    @Override
    public View newView(Context c, Cursor cursor, ViewGroup parent) {
        // Inflate a period list item view
        LayoutInflater inflater = LayoutInflater.from(c);
        View listItemView = inflater.inflate(R.layout.period_list_item, parent, false);

        // Set up the ViewHolder pattern to minimize looking-up of views
        ViewHolder vh = new ViewHolder();
        // These lookups happen once per inflated row, so bindView can reuse the cached views on
        // recycled rows without calling findViewById again.
        vh.initialTimeView = (TextView) listItemView.findViewById(R.id.period_initial_time_textview);
        vh.finalTimeView = (TextView) listItemView.findViewById(R.id.period_final_time_textview);
        vh.dateView = (TextView) listItemView.findViewById(R.id.period_date_textview);
        vh.valueView = (TextView) listItemView.findViewById(R.id.period_value_textview);

        // Attach the ViewHolder to the list item view
        listItemView.setTag(vh);

        return listItemView;
    }

    /**
     * The context must be a MainActivity, because its selection index, distance unit and the
     * totals, max and min arrays drive the value column. Rows are recycled, so every visibility,
     * hint and text set here is set in both branches to overwrite what the previous row left.
     */
    @Override
    public void bindView(View v, Context c, Cursor cursor) {
        // Get current activity
        MainActivity activity = (MainActivity) c;

        // Use ViewHolder pattern to get references to subviews of current list item view
        ViewHolder vh = (ViewHolder) v.getTag();

        // Get values from current period
        int columnIndex = cursor.getColumnIndexOrThrow("period_in_progress");
        // A non-zero flag means the value column is left empty and shows the in-progress hint
        // instead.
        int inProgress = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndexOrThrow("period_initial_time");
        // Both times are epoch milliseconds, which is what SimpleDateFormat.format(long) expects
        // below.
        long initialTime = cursor.getLong(columnIndex);
        columnIndex = cursor.getColumnIndexOrThrow("period_final_time");
        long finalTime = cursor.getLong(columnIndex);

        // Prepare to get and show period date and times
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
        SimpleDateFormat timeFormatter = new SimpleDateFormat("H:mm", Locale.getDefault());

        String currentDateString = dateFormatter.format(initialTime);
        String initialTimeString = timeFormatter.format(initialTime);
        String finalTimeString = timeFormatter.format(finalTime);

        // Check if previous item has the same date
        boolean newSectionDate = true;
        // This moves the shared cursor. On the first row it fails but still leaves the cursor
        // before the first row, so the moveToNext below returns to the current row in either case.
        // Skipping that step would make the rest of this method read the wrong row.
        if (cursor.moveToPrevious()) {
            columnIndex = cursor.getColumnIndexOrThrow("period_initial_time");
            long previousTime = cursor.getLong(columnIndex);
            String previousDateString = dateFormatter.format(previousTime);
            // Comparing formatted dates groups rows from the same calendar day in the default time
            // zone under one header.
            if (previousDateString.equals(currentDateString))
                newSectionDate = false;
        }
        cursor.moveToNext();

        // Set the date according to the current item compared with the previous item
        if (newSectionDate) {
            // Show the date view
            vh.dateView.setText(currentDateString);
            vh.dateView.setVisibility(View.VISIBLE);
        } else {
            // Hide the date view
            vh.dateView.setVisibility(View.GONE);
        }

        // Set the initial and final times
        vh.initialTimeView.setText(initialTimeString);
        // A finalTime of 0 is still formatted, but is then hidden with INVISIBLE, which keeps its
        // layout space so the row does not shift.
        vh.finalTimeView.setText(finalTimeString);

        // Hide the final time when it is zero
        if (finalTime == 0)
            vh.finalTimeView.setVisibility(View.INVISIBLE);
        else
            vh.finalTimeView.setVisibility(View.VISIBLE);

        if (inProgress == 0) {
            // Clears a hint left by a recycled in-progress row.
            vh.valueView.setHint("");
            // An index outside 0 to 6 changes nothing, so the text and colour from the recycled
            // row remain.
            switch (activity.selectedValueIndex) {
                case 0:
                    // Earnings to show is selected
                    columnIndex = cursor.getColumnIndexOrThrow("period_earnings");
                    float earnings = cursor.getFloat(columnIndex);
                    vh.valueView.setText(NumberFormat.getCurrencyInstance().format(earnings));
                    vh.valueView.setTextColor(ContextCompat.getColor(c, R.color.earningColor));
                    break;
                case 1:
                    // Distance to show is selected
                    columnIndex = cursor.getColumnIndexOrThrow("period_initial_odo");
                    float initialDist = cursor.getFloat(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("period_final_odo");
                    float finalDist = cursor.getFloat(columnIndex);
                    // Odometer difference, e.g. 1250.5 - 1200 gives 50.5, shown with the
                    // activity's distance unit.
                    float distance = finalDist - initialDist;
                    vh.valueView.setText(String.format(
                            Locale.getDefault(), "%s %s", NumberFormat.getInstance().format(distance), activity.distanceUnit));
                    vh.valueView.setTextColor(ContextCompat.getColor(c, R.color.distanceColor));
                    break;
                case 2:
                    // Period Duration is selected
                    float duration = (finalTime - initialTime) * 5e-05f / 3f; // minutes
                    String strDuration = formatDuration(duration);
                    vh.valueView.setText(strDuration);
                    vh.valueView.setTextColor(ContextCompat.getColor(c, R.color.durationColor));
                    break;
                case 3:
                    // Trips is selected
                    columnIndex = cursor.getColumnIndexOrThrow("period_number_of_trips");
                    int tripsNum = cursor.getInt(columnIndex);
                    // Only a count of exactly 1 uses the singular unit; 0 uses the plural.
                    String tripsUnit = (tripsNum == 1) ? activity.getString(R.string.unit_trips_singular)
                            : activity.getString(R.string.unit_trips);
                    vh.valueView.setText(String.format(Locale.getDefault(), "%d %s", tripsNum, tripsUnit));
                    vh.valueView.setTextColor(ContextCompat.getColor(c, R.color.tripsColor));
                    break;
                case 4:
                    // Earning per distance is selected
                    columnIndex = cursor.getColumnIndexOrThrow("period_earnings");
                    earnings = cursor.getFloat(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("period_final_odo");
                    finalDist = cursor.getFloat(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("period_initial_odo");
                    initialDist = cursor.getFloat(columnIndex);
                    // A zero distance makes a float division that yields an infinite or NaN value
                    // rather than throwing. Index 0 of the activity's arrays belongs to this
                    // per-distance statistic.
                    float earningPerDist = earnings / (finalDist-initialDist);
                    String strEarnPerDist = NumberFormat.getCurrencyInstance().format(earningPerDist);
                    vh.valueView.setText(c.getString(R.string.list_item_earning_per_dist, strEarnPerDist, activity.distanceUnit));
                    applyTextColor(vh.valueView, earningPerDist, activity.totals[0], activity.maxStats[0], activity.minStats[0]);
                    break;
                case 5:
                    // Earning per hour is selected
                    columnIndex = cursor.getColumnIndexOrThrow("period_earning_per_hour");
                    float earnPerHour = cursor.getFloat(columnIndex);
                    String strEarnPerHour = NumberFormat.getCurrencyInstance().format(earnPerHour);
                    vh.valueView.setText(c.getString(R.string.list_item_earning_per_hour, strEarnPerHour));
                    applyTextColor(vh.valueView, earnPerHour, activity.totals[1], activity.maxStats[1], activity.minStats[1]);
                    break;
                case 6:
                    // Earning per trip is selected
                    columnIndex = cursor.getColumnIndexOrThrow("period_earnings");
                    earnings = cursor.getFloat(columnIndex);
                    columnIndex = cursor.getColumnIndexOrThrow("period_number_of_trips");
                    tripsNum = cursor.getInt(columnIndex);
                    // A float divided by an int gives float division. Zero trips gives an infinite
                    // or NaN value, not an exception.
                    float earningsPerTrip = earnings / tripsNum;
                    String strEarnPerTrip = NumberFormat.getCurrencyInstance().format(earningsPerTrip);
                    vh.valueView.setText(c.getString(R.string.list_item_earning_per_trip, strEarnPerTrip));
                    applyTextColor(vh.valueView, earningsPerTrip, activity.totals[2], activity.maxStats[2], activity.minStats[2]);
                    break;
            }
        } else {
            // When period is in progress, value is empty. Hint will show that period is in progress
            vh.valueView.setText("");
            // The resource hint replaces the value while the period is still open.
            vh.valueView.setHint(R.string.list_item_in_progress);
        }
    }

    /**
     * Format duration in minutes to string with units ('min' and/or 'h')
     */
    private String formatDuration(float duration) {
        // The cast applies before the division, so whole hours are counted. For example, 90 gives
        // "1h" plus " 30min", 120 gives "2h", and 45 gives " 45min", with a leading space.
        String f = "";
        NumberFormat nf = NumberFormat.getInstance();
        // With no fraction digits the minutes are rounded for display, e.g. 29.6 shows as 30.
        nf.setMaximumFractionDigits(0);
        int hours = (int) duration / 60;
        if (hours > 0)
            f = nf.format(hours) + "h";

        float min = duration - (hours * 60);
        // Minutes are appended when non-zero or when there are no whole hours, so a zero duration
        // still shows "0min".
        if (min != 0 || hours == 0)
            f += " " + nf.format(min) + "min";

        return f;
    }

    private void applyTextColor(TextView textView, float value, float middle, float maxValue, float minValue) {
        // Values at or above middle get a green shade and lower values a red one. For example,
        // with middle 10, max 20 and value 15, green is 100; with middle 10, min 0 and value 5,
        // red is 100.
        if (value >= middle) {
            int g = computeGreen(value, middle, maxValue);
            textView.setTextColor(Color.rgb(0, g, 0));
        } else {
            int r = computeRed(value, middle, minValue);
            textView.setTextColor(Color.rgb(r, 0, 0));
        }
    }

    private int computeGreen(float val, float m, float max) {
        // Avoids dividing by zero when the middle equals the max, using the full green of 200.
        if (m == max) {
            return 200;
        } else {
            return (int) (200 * (val - m) / (max - m));
        }
    }

    private int computeRed(float val, float m, float min) {
        // When the middle equals the min there is no range to scale over, so red is 0 and the text
        // shows black.
        if (m == min) {
            return 0;
        } else {
            return (int) (200 * (m - val) / (m - min));
        }
    }

    /**
     * Cache of the children views for a period list item.
     */
    private static class ViewHolder {
        TextView dateView;
        TextView initialTimeView;
        TextView finalTimeView;
        TextView valueView;
    }

}
