/*
 * Shows the fare, surge, fee, distance, time, fuel and earnings for one trip next to the running
 * totals of its period, and writes the computed earnings back through the content resolver.
 * onCreateView binds the views and, when the activity's data URI matches the trip pattern, starts
 * loader 2 on that trip. Loader 2 yields the trip's period_id, trip_number and step, and
 * onLoadFinished turns them into a call to showPeriodTrips. That call restarts loader 3 over the
 * period's trips up to that number, whose cursor summarizeTrips totals, displays and saves. The
 * fields tripUri, periodUri, periodId and tripNumber carry state between these steps, and the
 * expanded or collapsed detail sections persist in the "last_values" preferences.
 */
package com.syvabex.uberearnings;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvabex.uberearnings.data.TripContract;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class SummaryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private TextView fareCurrentTextView;
    private TextView fareTextView;

    private View surgeLine;
    private TextView surgeCurrentTextView;
    private TextView surgeTextView;

    private TextView uberFeeCurrentTextView;
    private TextView uberFeeTextView;

    private TextView distancePaidCurrentTextView;
    private TextView distancePaidTextView;

    private TextView distanceFreeCurrentTextView;
    private TextView distanceFreeTextView;

    private TextView distanceTotalCurrentTextView;
    private TextView distanceTotalTextView;

    private TextView timePaidCurrentTextView;
    private TextView timePaidTextView;

    private TextView timeFreeCurrentTextView;
    private TextView timeFreeTextView;

    private TextView timeTotalCurrentTextView;
    private TextView timeTotalTextView;

    private TextView fuelCurrentTextView;
    private TextView fuelTextView;

    private TextView earningCurrentTextView;
    private TextView earningTextView;

    private TextView earningPerDistCurrentTextView;
    private TextView earningPerDistTextView;

    private TextView earningPerHourCurrentTextView;
    private TextView earningPerHourTextView;

    // Detail views
    private View earningDetailGroup;
    private View distanceDetailGroup;
    private View timeDetailGroup;

    /**
     * Loader state. Loader 2 queries tripUri, and summarizeTrips replaces it with the id of the
     * last row it reads. periodId and tripNumber fill loader 3's selection, and periodUri is read
     * and written by summarizeTrips, so showPeriodTrips must set all three before loader 3 runs.
     */
    private Uri tripUri;
    private int tripNumber;
    private Uri periodUri;
    private long periodId;
    /**
     * Unit label read from the default preferences in onCreateView and appended to every distance
     * text.
     */
    private String distanceUnit;

    /**
     * Code 101 matches period URIs and 201 matches trip URIs, where "#" stands for a numeric id
     * segment. Only 201 has a case in onCreateView.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.syvabex.uberearnings", "period/#", 101);
        uriMatcher.addURI("com.syvabex.uberearnings", "trip/#", 201);
    }

    public SummaryFragment() {
    }

    /**
     * Formats a duration in minutes. For example, 135 gives "2h 15min", 120 gives "2h", and 45.5
     * gives "45.5min". A zero duration still prints "0min".
     */
    private String formatHours(float duration) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        String res = "";
        // The cast applies before the division, so fractional minutes are dropped only from the
        // hour count. For example, 119.9 gives 119/60 = 1 hour and 59.9 minutes, shown as "1h
        // 59.9min".
        int hours = (int) duration/60;
        if (hours > 0) {
            res += nf.format(hours) + "h";
        }
        float minutes = duration - 60*hours;
        if (!(minutes == 0 && hours != 0)) {
            if (hours != 0) res += " ";
            res += nf.format(minutes) + "min";
        }
        return res;
    }

    /**
     * Blanks every value text when a loader is reset. The visibility of the surge line and of the
     * detail groups is left as it was.
     */
    private void clearTexts() {
        fareCurrentTextView.setText("");
        fareTextView.setText("");
        surgeCurrentTextView.setText("");
        surgeTextView.setText("");
        uberFeeCurrentTextView.setText("");
        uberFeeTextView.setText("");
        distancePaidCurrentTextView.setText("");
        distancePaidTextView.setText("");
        distanceFreeCurrentTextView.setText("");
        distanceFreeTextView.setText("");
        distanceTotalCurrentTextView.setText("");
        distanceTotalTextView.setText("");
        timePaidCurrentTextView.setText("");
        timePaidTextView.setText("");
        timeFreeCurrentTextView.setText("");
        timeFreeTextView.setText("");
        timeTotalCurrentTextView.setText("");
        timeTotalTextView.setText("");
        fuelCurrentTextView.setText("");
        fuelTextView.setText("");
        earningCurrentTextView.setText("");
        earningTextView.setText("");
        earningPerDistCurrentTextView.setText("");
        earningPerDistTextView.setText("");
        earningPerHourCurrentTextView.setText("");
        earningPerHourTextView.setText("");
    }

    /**
     * Writes the period totals to periodUri, so showPeriodTrips must already have set it.
     * summarizeTrips calls this only when its last row has mode 1.
     */
    private void updatePeriodEarnings(float earnings, float earningPerHour) {
        ContentValues values = new ContentValues();
        values.put("period_earnings", earnings);
        values.put("period_earning_per_hour", earningPerHour);
        getActivity().getContentResolver().update(periodUri, values, null, null);
    }

    /**
     * Updates the basic trip info rows whose trip_id equals the id at the end of tripUri. By the
     * time summarizeTrips calls this, tripUri points to the last trip in its cursor.
     */
    private void updateTripEarnings(float earnings, float earningPerHour, float multiplier) {
        ContentValues values = new ContentValues();
        values.put("basic_trip_info_earnings", earnings);
        values.put("basic_trip_info_earning_per_hour", earningPerHour);
        values.put("basic_trip_info_multiplier", multiplier);
        long tripId = ContentUris.parseId(tripUri);
        String[] args = { String.valueOf(tripId) };
        getActivity().getContentResolver().update(TripContract.BasicTripInfoContract.contentUri, values, "trip_id=?", args);
    }

    /**
     * Walks every trip row once, adding fare, surge, distance and time into period totals. The
     * per-trip variables are overwritten on each row, so after the loop they describe the last row
     * the cursor returns. Fuel and fee settings then come from a direct query on periodUri. The
     * derived figures go to the views, and the earnings are saved on the trip and, for mode 1, on
     * the period.
     */
    private void summarizeTrips(Cursor c) {

        // Set column indices
        int tripIdIdx = c.getColumnIndex(BaseColumns._ID);
        int modeIdx = c.getColumnIndex("mode");
        int fareIdx = c.getColumnIndex("trip_fare");
        int surgeIdx = c.getColumnIndex("trip_surge");
        int odometerDestinationIdx = c.getColumnIndex("trip_destination_odometer");
        int odometerDepartureIdx = c.getColumnIndex("trip_departure_odometer");
        int odometerStartIdx = c.getColumnIndex("trip_start_odometer");
        int odometerHomeIdx = c.getColumnIndex("trip_home_odometer");
        int timeDestinationIdx = c.getColumnIndex("trip_destination_time");
        int timeDepartureIdx = c.getColumnIndex("trip_departure_time");
        int timeStartIdx = c.getColumnIndex("trip_start_time");
        int timeHomeIdx = c.getColumnIndex("trip_home_time");

        // Initialize values
        float distFreeCurrentTrip = 0;
        float distFreePeriod = 0;
        float distPaidCurrentTrip = 0;
        float distPaidPeriod = 0;
        float timeFreeCurrentTrip = 0;
        float timeFreePeriod = 0;
        float timePaidCurrentTrip = 0;
        float timePaidPeriod = 0;
        // Fare and surge are integer hundredths of the currency, and every display or earning
        // formula scales them by 0.01.
        int surgeCurrentTrip = 0;
        int surgePeriod = 0;
        int fareCurrentTrip = 0;
        int farePeriod = 0;

        // Additional values
        int mode = 0;
        long tripId = 0;

        // Times are stored in milliseconds; 5e-5/3 converts them to minutes. A cursor that the
        // loader delivers again is read from its first row once more.
        c.moveToPosition(-1);
        while(c.moveToNext()) {
            tripId = c.getLong(tripIdIdx);
            fareCurrentTrip = c.getInt(fareIdx);
            farePeriod += fareCurrentTrip;
            surgeCurrentTrip = c.getInt(surgeIdx);
            surgePeriod += surgeCurrentTrip;
            mode = c.getInt(modeIdx);
            switch(mode) {
                case 0:
                    // Mode 0 splits the trip at departure. Start to departure counts as
                    // free, and departure to destination counts as paid. Math.max clamps a
                    // negative gap, such as from a missing later reading, to zero.
                    distPaidCurrentTrip = Math.max(0, c.getFloat(odometerDestinationIdx)-c.getFloat(odometerDepartureIdx));
                    distFreeCurrentTrip = Math.max(0, c.getFloat(odometerDepartureIdx)-c.getFloat(odometerStartIdx));
                    // Example: a 30 minute leg spans 1,800,000 ms, and 1,800,000 × 5e-5 / 3 = 30
                    // minutes.
                    timePaidCurrentTrip = Math.max(0, (c.getLong(timeDestinationIdx)-c.getLong(timeDepartureIdx))*5.e-5f/3.f);
                    timeFreeCurrentTrip = Math.max(0, (c.getLong(timeDepartureIdx)-c.getLong(timeStartIdx))*5.e-5f/3.f);
                    timeFreePeriod += timeFreeCurrentTrip;
                    timePaidPeriod += timePaidCurrentTrip;
                    distFreePeriod += distFreeCurrentTrip;
                    distPaidPeriod += distPaidCurrentTrip;
                    break;
                case 1:
                case 2:
                    // Drive home, or a cancel (no departure; its end is in the destination columns): no paid part
                    distFreeCurrentTrip = Math.max(0, c.getFloat(mode == 1 ? odometerHomeIdx : odometerDestinationIdx)-c.getFloat(odometerStartIdx));
                    timeFreeCurrentTrip = Math.max(0, (c.getLong(mode == 1 ? timeHomeIdx : timeDestinationIdx)-c.getLong(timeStartIdx))*5.e-5f/3.f);
                    timeFreePeriod += timeFreeCurrentTrip;
                    // These must be zeroed because the per-trip variables persist across rows.
                    // Without this, a drive home read after a mode 0 row would inherit that row's
                    // paid distance and time. Any mode other than 0, 1 or 2 adds no distance or
                    // time.
                    distPaidCurrentTrip = 0;
                    timePaidCurrentTrip = 0;
                    distFreePeriod += distFreeCurrentTrip;
                    break;
            }
        }

        // Setup period specific values
        float fuelConsumption = 0;
        float fuelCost = 0;
        int uberFeeRate = 0;
        // The column order here matches the positional reads 0, 1 and 2 below. If the period has
        // no row, all three values stay zero, so there is no fuel cost and no fee.
        String[] projection = {"period_fuel_consumption", "period_fuel_cost", "period_uber_fee"};
        Cursor periodCursor = getActivity().getContentResolver().query(periodUri, projection, null, null, null);
        if (periodCursor != null) {
            try {
                if (periodCursor.moveToFirst()) {
                    fuelConsumption = periodCursor.getFloat(0);
                    fuelCost = periodCursor.getFloat(1);
                    uberFeeRate = periodCursor.getInt(2);
                }
            } finally {
                periodCursor.close();
            }
        }

        // Update current trip uri
        tripUri = ContentUris.withAppendedId(TripContract.TripTableContract.contentUri, tripId);

        float distCurrentTrip = distPaidCurrentTrip + distFreeCurrentTrip;
        float distPeriod = distPaidPeriod + distFreePeriod;
        float timeCurrentTrip = timePaidCurrentTrip + timeFreeCurrentTrip;
        float timePeriod = timePaidPeriod + timeFreePeriod;

        float fuelPeriod = 0;
        float fuelCurrentTrip = 0;
        // The zero check avoids dividing by a zero consumption. Fuel is a cost, so it is negated:
        // a distance of 100 at a cost of 1.5 and a consumption of 15 gives 100 × 1.5 / 15 = 10,
        // stored as -10.
        if (fuelConsumption != 0) {
            fuelPeriod = -distPeriod*fuelCost/fuelConsumption;
            fuelCurrentTrip = -distCurrentTrip*fuelCost/fuelConsumption;
        }
        // The factor 0.0001 joins the 0.01 that turns hundredths into currency with the 0.01 of a
        // whole-number percentage. For example, rate 25 on fare 1000 and surge 0 gives -1000 × 25
        // × 0.0001 = -2.50.
        float uberFeeCurrentTrip = -(fareCurrentTrip + surgeCurrentTrip)*uberFeeRate*0.0001f;
        float uberFeePeriod = uberFeeRate*-(farePeriod + surgePeriod)*0.0001f;
        // Earning is fare plus surge in currency, plus the negative fee and the negative fuel. For
        // example, 10.00 - 2.50 - 0.80 = 6.70.
        float earningCurrentTrip = uberFeeCurrentTrip + 0.01f*(fareCurrentTrip + surgeCurrentTrip) + fuelCurrentTrip;
        float earningPeriod = uberFeePeriod + 0.01f*(farePeriod + surgePeriod) + fuelPeriod;

        float earningPerHourCurrentTrip = 0;
        // Divides by the time in hours and leaves the rate at 0 for a zero duration. For example,
        // 6.70 earned over 30 minutes gives 6.70 / 0.5 = 13.40 per hour.
        if (timeCurrentTrip != 0) {
            earningPerHourCurrentTrip = earningCurrentTrip/(timeCurrentTrip/60.f);
        }
        float earningPerHourPeriod = 0;
        if (timePeriod != 0) {
            earningPerHourPeriod = earningPeriod /(timePeriod/60.f);
        }
        float earningPerDistCurrentTrip = 0;
        // A zero distance leaves the per-distance rate at 0 instead of dividing by zero.
        if (distCurrentTrip != 0) {
            earningPerDistCurrentTrip = earningCurrentTrip/distCurrentTrip;
        }
        float earningPerDistPeriod = 0;
        if (distPeriod != 0) {
            earningPerDistPeriod = earningPeriod /distPeriod;
        }

        // Apply to views
        DecimalFormat currencyFormat = (DecimalFormat) NumberFormat.getCurrencyInstance();
        String symbol = currencyFormat.getCurrency().getSymbol();
        // Negative amounts print as a minus, a space and the currency symbol before the number,
        // replacing the locale's own negative pattern. Fee and fuel are always zero or below.
        currencyFormat.setNegativePrefix("- " + symbol);
        currencyFormat.setNegativeSuffix("");
        NumberFormat numRound = NumberFormat.getInstance();
        numRound.setMaximumFractionDigits(1);
        fareCurrentTextView.setText(currencyFormat.format(0.01f * fareCurrentTrip));
        fareTextView.setText(currencyFormat.format(0.01f * farePeriod));
        // The surge line is hidden when the period has no surge. The period totals include the
        // current trip, so a current trip with surge always makes this line show.
        if (surgePeriod != 0) {
            surgeCurrentTextView.setText(currencyFormat.format(0.01f*surgeCurrentTrip));
            surgeTextView.setText(currencyFormat.format(0.01f* surgePeriod));
            surgeLine.setVisibility(View.VISIBLE);
        } else {
            surgeLine.setVisibility(View.GONE);
        }
        uberFeeCurrentTextView.setText(currencyFormat.format(uberFeeCurrentTrip));
        uberFeeTextView.setText(currencyFormat.format(uberFeePeriod));
        // Distances are rounded to at most one fraction digit in the default locale and followed
        // by the configured unit.
        distancePaidCurrentTextView.setText(String.format(Locale.getDefault(), "%s %s", numRound.format(distPaidCurrentTrip), distanceUnit));
        distancePaidTextView.setText(String.format(Locale.getDefault(), "%s %s", numRound.format(distPaidPeriod), distanceUnit));
        distanceFreeCurrentTextView.setText(String.format(Locale.getDefault(), "%s %s", numRound.format(distFreeCurrentTrip), distanceUnit));
        distanceFreeTextView.setText(String.format(Locale.getDefault(), "%s %s", numRound.format(distFreePeriod), distanceUnit));
        distanceTotalCurrentTextView.setText(String.format(Locale.getDefault(), "%s %s", numRound.format(distCurrentTrip), distanceUnit));
        distanceTotalTextView.setText(String.format(Locale.getDefault(), "%s %s", numRound.format(distPeriod), distanceUnit));
        timePaidCurrentTextView.setText(formatHours(timePaidCurrentTrip));
        timePaidTextView.setText(formatHours(timePaidPeriod));
        timeFreeCurrentTextView.setText(formatHours(timeFreeCurrentTrip));
        timeFreeTextView.setText(formatHours(timeFreePeriod));
        timeTotalCurrentTextView.setText(formatHours(timeCurrentTrip));
        timeTotalTextView.setText(formatHours(timePeriod));
        fuelCurrentTextView.setText(currencyFormat.format(fuelCurrentTrip));
        fuelTextView.setText(currencyFormat.format(fuelPeriod));
        earningCurrentTextView.setText(currencyFormat.format(earningCurrentTrip));
        earningTextView.setText(currencyFormat.format(earningPeriod));
        earningPerDistCurrentTextView.setText(currencyFormat.format(earningPerDistCurrentTrip));
        earningPerDistTextView.setText(currencyFormat.format(earningPerDistPeriod));
        earningPerHourCurrentTextView.setText(currencyFormat.format(earningPerHourCurrentTrip));
        earningPerHourTextView.setText(currencyFormat.format(earningPerHourPeriod));

        // Update trip and/or period
        // A trip with no fare, such as a drive home, keeps the plain multiplier of 1.
        updateTripEarnings(earningCurrentTrip, earningPerHourCurrentTrip, fareCurrentTrip == 0 ? 1 : 1 + (0.01f*surgeCurrentTrip)/(0.01f*fareCurrentTrip));
        // Only a last row in mode 1 writes the period's earnings.
        if (mode == 1) {
            updatePeriodEarnings(earningPeriod, earningPerHourPeriod);
        }
    }

    /**
     * Registers this fragment as the click listener of the three header lines and restores their
     * expanded state from lastValues. It expects each line's label to be its first child, and it
     * needs lastValues and the detail groups to be assigned first. The collapsed state is not set
     * here, so the layout's own visibility and icon stand for it.
     */
    private void initDetailToggles(View root) {

        // Find and set listener
        ViewGroup earningLine = (ViewGroup) root.findViewById(R.id.earning_line);
        ViewGroup distanceLine = (ViewGroup) root.findViewById(R.id.distance_line);
        ViewGroup timeLine = (ViewGroup) root.findViewById(R.id.time_line);
        earningLine.setOnClickListener(this);
        distanceLine.setOnClickListener(this);
        timeLine.setOnClickListener(this);

        TextView earningLabel = (TextView) earningLine.getChildAt(0);
        TextView distanceLabel = (TextView) distanceLine.getChildAt(0);
        TextView timeLabel = (TextView) timeLine.getChildAt(0);

        // Handle prev state
        boolean showEarningDetail = lastValues.getBoolean("show_earning_detail", false);
        boolean showDistanceDetail = lastValues.getBoolean("show_distance_detail", false);
        boolean showTimeDetail = lastValues.getBoolean("show_time_detail", false);
        if (showEarningDetail) {
            earningLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand_more, 0, 0, 0);
            earningDetailGroup.setVisibility(View.VISIBLE);
        }
        if (showDistanceDetail) {
            distanceLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand_more, 0, 0, 0);
            distanceDetailGroup.setVisibility(View.VISIBLE);
        }
        if (showTimeDetail) {
            timeLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand_more, 0, 0, 0);
            timeDetailGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set in onCreateView to the "last_values" preferences. initDetailToggles reads the expand
     * flags from it, and onClick writes them.
     */
    SharedPreferences lastValues;

    /**
     * The order of the binding steps matters: lastValues and the three detail groups must be
     * assigned before initDetailToggles reads them. Only a trip URI in the launching intent starts
     * a load here. Otherwise nothing is shown until showTrip or showPeriodTrips is called.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        lastValues = getActivity().getSharedPreferences("last_values", Context.MODE_PRIVATE);

        View root = inflater.inflate(R.layout.fragment_summary, container, false);
        fareCurrentTextView = (TextView) root.findViewById(R.id.fare_current_textview);
        fareTextView = (TextView) root.findViewById(R.id.fare_textview);
        surgeLine = root.findViewById(R.id.surge_line);
        surgeCurrentTextView = (TextView) root.findViewById(R.id.surge_current_textview);
        surgeTextView = (TextView) root.findViewById(R.id.surge_textview);
        uberFeeCurrentTextView = (TextView) root.findViewById(R.id.uber_fee_current_edittext);
        uberFeeTextView = (TextView) root.findViewById(R.id.uber_fee_edittext);
        fuelCurrentTextView = (TextView) root.findViewById(R.id.fuel_current_textview);
        fuelTextView = (TextView) root.findViewById(R.id.fuel_textview);
        earningCurrentTextView = (TextView) root.findViewById(R.id.earning_current_textview);
        earningTextView = (TextView) root.findViewById(R.id.earning_textview);

        distancePaidCurrentTextView = (TextView) root.findViewById(R.id.distance_paid_current_textview);
        distancePaidTextView = (TextView) root.findViewById(R.id.distance_paid_textview);
        distanceFreeCurrentTextView = (TextView) root.findViewById(R.id.distance_free_current_textview);
        distanceFreeTextView = (TextView) root.findViewById(R.id.distance_free_textview);
        distanceTotalCurrentTextView = (TextView) root.findViewById(R.id.distance_total_current_textview);
        distanceTotalTextView = (TextView) root.findViewById(R.id.distance_total_textview);
        timePaidCurrentTextView = (TextView) root.findViewById(R.id.time_paid_current_textview);
        timePaidTextView = (TextView) root.findViewById(R.id.time_paid_textview);
        timeFreeCurrentTextView = (TextView) root.findViewById(R.id.time_free_current_textview);
        timeFreeTextView = (TextView) root.findViewById(R.id.time_free_textview);
        timeTotalCurrentTextView = (TextView) root.findViewById(R.id.time_total_current_textview);
        timeTotalTextView = (TextView) root.findViewById(R.id.time_total_textview);
        earningPerDistCurrentTextView = (TextView) root.findViewById(R.id.earning_per_dist_current_textview);
        earningPerDistTextView = (TextView) root.findViewById(R.id.earning_per_dist_textview);
        earningPerHourCurrentTextView = (TextView) root.findViewById(R.id.earning_per_hour_current_textview);
        earningPerHourTextView = (TextView) root.findViewById(R.id.earning_per_hour_textview);

        earningDetailGroup = root.findViewById(R.id.earning_detail_group);
        distanceDetailGroup = root.findViewById(R.id.distance_detail_group);
        timeDetailGroup = root.findViewById(R.id.time_detail_group);

        initDetailToggles(root);

        Intent startIntent = getActivity().getIntent();
        Uri startUri = startIntent.getData();
        // A period URI matches code 101, which has no case below, so nothing loads for it.
        int uriType = uriMatcher.match(startUri);
        switch(uriType) {
            case 201:
                tripUri = startUri;
                // Both loaders live in the activity's loader manager under ids 2 and 3, with this
                // fragment as their callbacks.
                getActivity().getSupportLoaderManager().initLoader(2, null, this);
                break;
        }


        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());
        distanceUnit = defaults.getString(getString(R.string.settings_distance_unit_key), getString(R.string.settings_distance_unit_default));
        TextView earningPerDistLabel = (TextView) root.findViewById(R.id.earning_per_dist_label);
        // The per-distance label takes the unit as a format argument of the string resource.
        String earningPerDistUnit = getString(R.string.summary_earnings_per_dist_label, distanceUnit);
        earningPerDistLabel.setText(earningPerDistUnit);

        return root;
    }

    /**
     * The fields are set before the restart because onCreateLoader reads them for loader 3's
     * selection. restartLoader replaces any earlier load of that id. parseId expects the URI to
     * end in a numeric id.
     */
    public void showPeriodTrips(int tripNumber, Uri periodUri) {
        this.periodUri = periodUri;
        this.periodId = ContentUris.parseId(periodUri);
        this.tripNumber = tripNumber;
        getActivity().getSupportLoaderManager().restartLoader(3, null, this);
    }

    /**
     * Restarts loader 2 on the new trip. Its result then leads to showPeriodTrips through
     * onLoadFinished.
     */
    public void showTrip(Uri tripUri) {
        this.tripUri = tripUri;
        getActivity().getSupportLoaderManager().restartLoader(2, null, this);
    }

    /**
     * Id 2 reads three columns of the single trip at tripUri. Id 3 reads every column of the
     * period's trips. Any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        String selection;
        String[] selectionArgs;
        String[] projection;
        switch (id) {
            case 2:
                projection = new String[] {
                        "period_id",
                        "trip_number",
                        "step"
                };
                cursorLoader = new CursorLoader(getActivity(), tripUri, projection, null, null, null);
                break;
            case 3:
                // Limiting to trip_number up to the chosen trip gives the totals as of that trip.
                // The null sort order leaves the row order to the provider, and summarizeTrips
                // takes the last row as the current trip.
                selection = "period_id=? AND trip_number<=?";
                selectionArgs = new String[] {
                        String.valueOf(periodId),
                        String.valueOf(tripNumber)
                };
                cursorLoader = new CursorLoader(getActivity(), TripContract.TripTableContract.contentUri, null, selection, selectionArgs, null);
                break;
        }
        return cursorLoader;
    }

    /**
     * Loader 3 results are totalled. Loader 2 results chain into loader 3 through the first row's
     * period and trip number. An empty trip cursor does nothing.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 3:
                summarizeTrips(cursor);
                break;
            case 2:
                if (cursor.moveToFirst()) {
                    int stepIndex = cursor.getColumnIndex("step");
                    int periodIdIndex = cursor.getColumnIndex("period_id");
                    int tripNumberIndex = cursor.getColumnIndex("trip_number");
                    long periodId = cursor.getLong(periodIdIndex);
                    Uri periodUri = ContentUris.withAppendedId(TripContract.PeriodContract.contentUri, periodId);
                    int tripNumber = cursor.getInt(tripNumberIndex);
                    showPeriodTrips(tripNumber, periodUri);
                    int step = cursor.getInt(stepIndex);
                    // Steps below 5 stop the loader.
                    if (step < 5) {
                        loader.stopLoading();
                    }
                }
                break;
        }
    }

    /**
     * Any reset of either loader blanks the displayed values.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        clearTexts();
    }

    /**
     * Maps the clicked header to its detail group and preference key, and ignores any other id. It
     * flips the group's visibility and chevron icon, then saves the new state so initDetailToggles
     * restores it next time.
     */
    @Override
    public void onClick(View v) {
        View detailGroup;
        String prefKey;
        switch(v.getId()) {
            case R.id.earning_line:
                detailGroup = earningDetailGroup;
                prefKey = "show_earning_detail";
                break;
            case R.id.distance_line:
                detailGroup = distanceDetailGroup;
                prefKey = "show_distance_detail";
                break;
            case R.id.time_line:
                detailGroup = timeDetailGroup;
                prefKey = "show_time_detail";
                break;
            default:
                return;
        }
        boolean newStatus;
        // The label is expected to be the header's first child, as in initDetailToggles.
        TextView label = (TextView) ((ViewGroup) v).getChildAt(0);
        if (detailGroup.getVisibility() == View.VISIBLE) {
            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_right, 0, 0, 0);
            detailGroup.setVisibility(View.GONE);
            newStatus = false;
        } else {
            label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand_more, 0, 0, 0);
            detailGroup.setVisibility(View.VISIBLE);
            newStatus = true;
        }
        SharedPreferences.Editor editor = lastValues.edit();
        editor.putBoolean(prefKey, newStatus);
        // apply writes the preference asynchronously, so this click does not wait for storage.
        editor.apply();
    }

}
