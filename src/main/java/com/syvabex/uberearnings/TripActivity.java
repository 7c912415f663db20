/*
 * Keeps a period's trip rows in step with the fragment on tab 0. onCreate takes the period or trip
 * URI from the intent; a trip URI restores tripNumber, mode and step from its row. The fragment's
 * callbacks write odometers, times, steps and fares through the content resolver. The first
 * odometer saved in a new period lazily inserts the trip and basic_trip_info rows, and tripUri
 * marks that they exist. The step and mode fields mirror the fragment and decide which menu
 * actions show; the actions start the next trip or turn the current one into a home or cancel
 * trip, and a home trip reaching step 5 closes the period.
 */
package com.syvabex.uberearnings;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.syvabex.uberearnings.data.TripContract;

/**
 * Records the trips of a period: tab 0 takes the entries (TripInfoFragment), tab 1 sums them up
 * (SummaryFragment). This activity writes each entry to the trip and basic_trip_info rows and
 * closes the period when its home trip is complete.
 */
public class TripActivity extends AppCompatActivity implements TripInfoFragment.TripInfoListener {

    /**
     * Odometer and time columns of the trip table for stages 0 (start), 1 (departure), 2
     * (destination or cancel) and, at index 3, the home stage of a mode 1 trip.
     */
    private static final String[][] tripColumns = {
            {"trip_start_odometer", "trip_start_time"},
            {"trip_departure_odometer", "trip_departure_time"},
            {"trip_destination_odometer", "trip_destination_time"},
            {"trip_home_odometer", "trip_home_time"}};
    /**
     * basic_trip_info columns for stages 0 to 2. There is no home entry, so stage 2 of a mode 1
     * trip writes trip_home_* in the trip row but basic_trip_info_final_* here.
     */
    private static final String[][] basicInfoColumns = {
            {"basic_trip_info_start_odo", "basic_trip_info_start_time"},
            {"basic_trip_info_pickup_odo", "basic_trip_info_pickup_time"},
            {"basic_trip_info_final_odo", "basic_trip_info_final_time"}};

    private TripTabsAdapter tabsAdapter;
    /**
     * Comes straight from the intent for a new period, or is rebuilt from the trip row's period_id
     * when a trip is reopened.
     */
    private Uri periodUri;
    /**
     * Null until a trip row exists; onOdometerSaved reads null as the signal to insert one first.
     */
    private Uri tripUri;
    /**
     * One-based position of the trip in its period; number 1 is the trip whose start odometer also
     * becomes the period's initial odometer.
     */
    private int tripNumber;
    /**
     * Mirrors the fragment's step; 5 is read as a finished trip by the menu logic and by
     * onStepChanged.
     */
    private int step;
    /**
     * 0 is a regular trip, 1 a home trip and 2 a cancel trip, as changeMode and endPeriod use
     * them.
     */
    private int mode;

    /**
     * The info tab sits at pager position 0 and the summary at 1; both getters cast the adapter's
     * cached fragment.
     */
    private TripInfoFragment getTripInfo() {
        return (TripInfoFragment) tabsAdapter.getCachedFragment(0);
    }

    private SummaryFragment getSummary() {
        return (SummaryFragment) tabsAdapter.getCachedFragment(1);
    }

    /**
     * The period id as text, for use as a selection argument.
     */
    private String periodId() {
        return String.valueOf(ContentUris.parseId(periodUri));
    }

    /**
     * Counts only the rows that match; a null cursor counts as 0.
     */
    private int countTrips(String selection, String... selectionArgs) {
        Cursor cursor = getContentResolver().query(TripContract.TripTableContract.contentUri,
                new String[]{"_id"}, selection, selectionArgs, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Inserts the trip row and its basic_trip_info row, numbered after the period's trips.
     */
    private void insertTrip(int mode, int step) {
        // The number follows the rows already stored for the period: with two trips stored, the
        // new one becomes 3.
        tripNumber = countTrips("period_id=?", periodId()) + 1;
        ContentValues trip = new ContentValues();
        trip.put("period_id", ContentUris.parseId(periodUri));
        trip.put("trip_number", tripNumber);
        trip.put("mode", mode);
        trip.put("step", step);
        // The new row's URI replaces tripUri, and later updates go to it; the basic_trip_info row
        // needs this id, so this insert has to come first.
        tripUri = getContentResolver().insert(TripContract.TripTableContract.contentUri, trip);

        ContentValues basicInfo = new ContentValues();
        basicInfo.put("trip_id", ContentUris.parseId(tripUri));
        basicInfo.put("period_id", ContentUris.parseId(periodUri));
        basicInfo.put("basic_trip_info_trip_number", tripNumber);
        basicInfo.put("basic_trip_info_mode", mode);
        getContentResolver().insert(TripContract.BasicTripInfoContract.contentUri, basicInfo);
        // The fields are set only after both rows exist, so the menu state matches the stored
        // trip.
        this.mode = mode;
        this.step = step;
    }

    /**
     * The trip row is updated by its own URI, and its basic_trip_info row by matching trip_id, so
     * both stay in step.
     */
    private void updateTrip(ContentValues trip, ContentValues basicInfo) {
        getContentResolver().update(tripUri, trip, null, null);
        getContentResolver().update(TripContract.BasicTripInfoContract.contentUri, basicInfo,
                "trip_id=?", new String[]{String.valueOf(ContentUris.parseId(tripUri))});
    }

    /**
     * Writes the odometer (unless null) and the time (unless 0) of a stage.
     */
    private void saveStage(int stage, int mode, Float odometer, long time) {
        // Stage 2 of a home trip goes to index 3: stage 2 in mode 1 writes trip_home_odometer and
        // trip_home_time, while stage 2 in mode 0 writes the destination columns.
        String[] columns = tripColumns[(stage == 2 && mode == 1) ? 3 : stage];
        ContentValues trip = new ContentValues();
        ContentValues basicInfo = new ContentValues();
        // onTimeSaved passes null, which leaves the stored odometer untouched.
        if (odometer != null) {
            trip.put(columns[0], odometer);
            basicInfo.put(basicInfoColumns[stage][0], odometer);
        }
        // A time of 0 means no time was given, so the column keeps its value.
        if (time != 0) {
            trip.put(columns[1], time);
            basicInfo.put(basicInfoColumns[stage][1], time);
        }
        updateTrip(trip, basicInfo);
    }

    /**
     * Starts the next trip where the finished one ended, in the given mode.
     */
    private void startNextTrip(int mode) {
        // The finished trip's destination becomes the new trip's start. This is read before
        // setStart changes the fragment.
        TripInfoFragment tripInfo = getTripInfo();
        float odometer = tripInfo.getDestinationOdometer();
        long time = tripInfo.getDestinationTime();
        tripInfo.setStart(mode, odometer, time);
        // insertTrip takes its step from the fragment after setStart, so the stored step matches
        // what the screen shows.
        insertTrip(mode, tripInfo.getStep());
        // Stage 0 is the start stage, so the carried-over odometer and time fill the start columns
        // of the new rows.
        saveStage(0, mode, odometer, time);
        getSummary().showTrip(tripUri);
        // Recomputes the menu for the new trip's mode and step.
        invalidateOptionsMenu();
    }

    /**
     * Turns a trip that has only its start into a home (1) or cancel (2) trip.
     */
    private void changeMode(int mode) {
        // The fragment is reset first: departure and destination are cleared and the step goes to
        // 2. Only the start stays, and the next entry is the home or cancel point.
        TripInfoFragment tripInfo = getTripInfo();
        tripInfo.setMode(mode);
        tripInfo.clearDeparture();
        tripInfo.clearDestination();
        tripInfo.setStep(2);
        ContentValues trip = new ContentValues();
        trip.put("mode", mode);
        trip.put("step", 2);
        // The departure columns are cleared in the trip row. In the basic row the pickup odometer
        // is set to -1 and its time to null.
        trip.putNull("trip_departure_odometer");
        trip.putNull("trip_departure_time");
        ContentValues basicInfo = new ContentValues();
        basicInfo.put("basic_trip_info_mode", mode);
        basicInfo.put("basic_trip_info_pickup_odo", -1);
        basicInfo.putNull("basic_trip_info_pickup_time");
        updateTrip(trip, basicInfo);
        this.mode = mode;
        // Keeps the fields equal to the stored row, so that onPrepareOptionsMenu hides the cancel
        // and go-home actions for the new mode.
        step = 2;
        invalidateOptionsMenu();
    }

    /**
     * Closes the period with the home trip's destination values. Only mode 0 trips are counted, so
     * a period with three regular trips, one cancel trip and one home trip stores 3.
     */
    private void endPeriod() {
        TripInfoFragment tripInfo = getTripInfo();
        ContentValues period = new ContentValues();
        period.put("period_in_progress", 0);
        period.put("period_final_time", tripInfo.getDestinationTime());
        period.put("period_final_odo", tripInfo.getDestinationOdometer());
        period.put("period_number_of_trips", countTrips("period_id=? AND mode=?", periodId(), "0"));
        getContentResolver().update(periodUri, period, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);
        tabsAdapter = new TripTabsAdapter(getSupportFragmentManager(), this);
        ((ViewPager) findViewById(R.id.pager)).setAdapter(tabsAdapter);

        // The intent must carry a URI; its first path segment tells a new period from an existing
        // trip.
        Uri uri = getIntent().getData();
        if ("period".equals(uri.getPathSegments().get(0))) {
            // A new period: the info tab starts a blank trip by itself
            periodUri = uri;
            // The result carries the period URI, so the caller gets it whenever this activity
            // finishes.
            setResult(RESULT_OK, new Intent().setData(periodUri));
        } else {
            tripUri = uri;
            String[] projection = {"period_id", "trip_number", "mode", "step"};
            Cursor cursor = getContentResolver().query(tripUri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Column 0 follows the projection order and is period_id; it rebuilds the
                    // period URI from the period content URI.
                    periodUri = ContentUris.withAppendedId(TripContract.PeriodContract.contentUri, cursor.getLong(0));
                    tripNumber = cursor.getInt(1);
                    mode = cursor.getInt(2);
                    step = cursor.getInt(3);
                }
                cursor.close();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_trip, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A trip at step 5 is finished unless it is the home trip, which ends the period instead.
        boolean finished = step == 5 && mode != 1;
        menu.findItem(R.id.action_next_trip).setVisible(finished);
        // Go home shows after a finished regular or cancel trip, or on a regular trip at step 1.
        // For example, mode 0 at step 1 shows go home and cancel but not next trip.
        menu.findItem(R.id.action_go_home).setVisible(finished || (mode == 0 && step == 1));
        // Cancelling is offered only on a regular trip at step 1 or 2.
        menu.findItem(R.id.action_cancel_trip).setVisible(mode == 0 && step >= 1 && step <= 2);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_next_trip:
                startNextTrip(0);
                return true;
            case R.id.action_go_home:
                // After a finished trip, a new mode 1 trip starts from its destination. Otherwise
                // the current regular trip becomes the home trip.
                if (step == 5) {
                    startNextTrip(1);
                } else {
                    changeMode(1);
                }
                return true;
            case R.id.action_cancel_trip:
                changeMode(2);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTripStateChanged(int step, int mode, boolean isFirst) {
        this.step = step;
        this.mode = mode;
        invalidateOptionsMenu();
    }

    /**
     * Needs tripUri to be set, since the step is written to that row.
     */
    @Override
    public void onStepChanged(int step) {
        this.step = step;
        ContentValues trip = new ContentValues();
        trip.put("step", step);
        getContentResolver().update(tripUri, trip, null, null);
        // The home trip reaching step 5 marks the period as done.
        if (mode == 1 && step == 5) {
            endPeriod();
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onOdometerSaved(int stage, int mode, float odometer, long odometerTime) {
        // In a new period no trip row exists until the first odometer arrives; the row is then
        // inserted with the current mode and step.
        boolean newTrip = tripUri == null;
        if (newTrip) {
            insertTrip(mode, step);
        }
        saveStage(stage, mode, odometer, odometerTime);
        // Only the start of trip 1 sets the period's initial odometer; later trips begin where the
        // previous one ended.
        if (stage == 0 && tripNumber == 1) {
            ContentValues period = new ContentValues();
            period.put("period_initial_odo", odometer);
            getContentResolver().update(periodUri, period, null, null);
        }
        // The summary gets the trip only once its row exists.
        if (newTrip) {
            getSummary().showTrip(tripUri);
        }
    }

    @Override
    public void onTimeSaved(int stage, int mode, long time) {
        // A null odometer makes saveStage write only the time column of the stage.
        saveStage(stage, mode, null, time);
    }

    @Override
    public void onFareSaved(float fare, float surge) {
        ContentValues trip = new ContentValues();
        // Fare and surge are stored as whole hundredths: a fare of 12.34 becomes 1234 and a surge
        // of 1.5 becomes 150.
        trip.put("trip_fare", Math.round(fare * 100));
        trip.put("trip_surge", Math.round(surge * 100));
        getContentResolver().update(tripUri, trip, null, null);
    }
}
