/*
 * Tests the period screen against rows written through the app's content provider. Helpers insert
 * period, trip and basic_trip_info rows shaped like the app's own. PeriodActivity is opened on a
 * period URI, and TestData.waitFor polls the main looper until the loaders have filled the list.
 * The tests then read list rows, header tiles, dialogs, toasts and the stored rows back. Expected
 * figures follow from the inserted numbers by plain arithmetic, worked in the comments, so a
 * changed formula shows up as a traceable mismatch.
 */
package com.syvabex.uberearnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvabex.uberearnings.data.TripContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The period screen (PeriodActivity with TripListAdapter). */
@RunWith(RobolectricTestRunner.class)
public class PeriodActivityTest {

    /**
     * One minute in milliseconds. Trip and period times are built as t0() plus whole minutes.
     */
    private static final long MIN = 60000L;
    /**
     * Inserts and queries go through this resolver, so they reach the same provider the activity's
     * loaders read.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** 3 Mar 2024, 10:00 local time. */
    private static long t0() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so t0 falls exactly on 10:00 in the default
        // time zone. That is what makes the title read "3 Mar".
        c.clear();
        c.set(2024, Calendar.MARCH, 3, 10, 0);
        return c.getTimeInMillis();
    }

    /** Trip and basic_trip_info rows as TripActivity writes them (null end: unfinished). */
    private long trip(Uri period, int number, int mode, float startOdo, Float endOdo, long start,
                      long end, int fare, int surge, float earnings, float perHour) {
        long periodId = ContentUris.parseId(period);
        // A home trip (mode 1) keeps its end reading in the trip_home_ columns. Every other mode,
        // cancelled (2) included, uses trip_destination_.
        String end1 = mode == 1 ? "trip_home_" : "trip_destination_";
        ContentValues t = new ContentValues();
        t.put("period_id", periodId);
        t.put("trip_number", number);
        t.put("mode", mode);
        // An unfinished trip is stored at step 1 with only its start. A finished one is stored at
        // step 5, the step after the fare has been entered.
        t.put("step", endOdo == null ? 1 : 5);
        t.put("trip_start_odometer", startOdo);
        t.put("trip_start_time", start);
        // With no end odometer, the end odometer and time columns are left unset rather than zero.
        if (endOdo != null) {
            t.put(end1 + "odometer", endOdo);
            t.put(end1 + "time", end);
        }
        // Fare and surge are integer cents: 1500 is 15.00, and 1200 plus 300 is 15.00 gross.
        t.put("trip_fare", fare);
        t.put("trip_surge", surge);
        // The new trip's id comes from the returned URI and links the basic_trip_info row to it.
        long tripId = ContentUris.parseId(resolver.insert(TripContract.TripTableContract.contentUri, t));
        ContentValues b = new ContentValues();
        b.put("trip_id", tripId);
        b.put("period_id", periodId);
        b.put("basic_trip_info_trip_number", number);
        b.put("basic_trip_info_mode", mode);
        b.put("basic_trip_info_start_time", start);
        b.put("basic_trip_info_final_time", end);
        b.put("basic_trip_info_start_odo", startOdo);
        // The basic row stores 0 as the final odometer of an unfinished trip, while its end time
        // is whatever was passed, 0 in these tests.
        b.put("basic_trip_info_final_odo", endOdo == null ? 0 : endOdo);
        b.put("basic_trip_info_earnings", earnings);
        b.put("basic_trip_info_earning_per_hour", perHour);
        resolver.insert(TripContract.BasicTripInfoContract.contentUri, b);
        return tripId;
    }

    /** #1 10.00, cancelled #2 2.00, home #3 -2.00: 1000-1040 km over 90 min, with gaps. */
    private Uri threeTripPeriod() {
        long t0 = t0();
        // The stored period earns 10 over 90 minutes, and 10 / 1.5 h gives the stored 6.67 per
        // hour. Odometers run 1000 to 1040.
        Uri period = TestData.period(resolver, t0, t0 + 90 * MIN, 1000, 1040, 10, 6.67f, 1);
        // Trip 1 is a paid trip (mode 0): 10 km in 20 minutes, fare 15.00, earning 10 at 30 per
        // hour.
        trip(period, 1, 0, 1000, 1010f, t0, t0 + 20 * MIN, 1500, 0, 10, 30);
        // Trip 2 is cancelled (mode 2). It earns 2 over 10 minutes, between 1015 and 1017 km.
        trip(period, 2, 2, 1015, 1017f, t0 + 30 * MIN, t0 + 40 * MIN, 250, 0, 2, 12);
        // Trip 3 is the home trip (mode 1). It has no fare and earns -2, ending at the period's
        // final odometer 1040.
        trip(period, 3, 1, 1020, 1040f, t0 + 60 * MIN, t0 + 90 * MIN, 0, 0, -2, -4);
        return period;
    }

    private static PeriodActivity open(Uri period) {
        // The period URI goes in as the intent data, which is what PeriodActivity loads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PeriodActivity.class)
                .setData(period);
        return Robolectric.buildActivity(PeriodActivity.class, intent).setup().get();
    }

    private static ListView list(Activity activity) {
        // The trip list is the ListView whose adapter (TripListAdapter) the tests read.
        return activity.findViewById(R.id.trip_list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter rather than reading laid-out children, so no
        // layout pass is needed.
        return list.getAdapter().getView(position, null, list);
    }

    private void waitForRows(final Activity activity, final int rows) throws Exception {
        // The adapter's count changes only once the loader has delivered its cursor, so the count
        // is polled.
        TestData.waitFor(() -> list(activity).getAdapter().getCount() == rows);
    }

    private float value(Uri uri, String column, String where) {
        // Only the first row's single column is read. Callers pass a URI or selection that matches
        // one row.
        try (Cursor c = resolver.query(uri, new String[]{column}, where, null, null)) {
            c.moveToFirst();
            return c.getFloat(0);
        }
    }

    private float periodFloat(Uri period, String column) {
        return value(period, column, null);
    }

    private float tripInfoFloat(long tripId, String column) {
        // The numeric trip id is concatenated straight into the selection. It selects the one
        // basic_trip_info row of that trip.
        return value(TripContract.BasicTripInfoContract.contentUri, column, "trip_id=" + tripId);
    }

    private int count(Uri table, Uri period) {
        // Counts the rows of a table that belong to one period. Used to show that a delete reached
        // both tables.
        try (Cursor c = resolver.query(table, null, "period_id=" + ContentUris.parseId(period),
                null, null)) {
            return c.getCount();
        }
    }

    /** The dialog delivers the button click through the main looper. */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without this idle the posted click would not run, and nothing would be saved or started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String field(AlertDialog dialog, int id) {
        // Reads through the dialog window's decor view, where the dialog's custom fields live.
        return text(dialog.getWindow().getDecorView(), id);
    }

    /**
     * Sets the text directly, as typed input would end up.
     */
    private static void setField(AlertDialog dialog, int id, String value) {
        ((TextView) dialog.findViewById(id)).setText(value);
    }

    @Test
    public void newPeriodDialogOffersLastValuesCreatesPeriodStartsTripActivityAndLoadsReturnedPeriod()
            throws Exception {
        // The "last_values" preferences hold the values the new-period dialog is prefilled with.
        SharedPreferences last = RuntimeEnvironment.getApplication()
                .getSharedPreferences("last_values", 0);
        last.edit().putFloat("last_fuel_consumption", 12f).putFloat("last_fuel_price", 1.5f)
                .putInt("last_uber_fee", 20).commit();
        // Built with no period URI, the activity opens the new-period dialog at once.
        PeriodActivity activity = Robolectric.buildActivity(PeriodActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The stored floats show as "12.0" and "1.5", and the int fee shows as "20".
        assertEquals("12.0", field(dialog, R.id.fuel_consumption_edittext));
        assertEquals("1.5", field(dialog, R.id.fuel_price_edittext));
        assertEquals("20", field(dialog, R.id.uber_fee_edittext));
        setField(dialog, R.id.fuel_consumption_edittext, "8");
        // "." is no number. The assertion below shows it is stored as a fuel cost of 0.
        setField(dialog, R.id.fuel_price_edittext, ".");
        confirm(dialog);

        // Confirming starts TripActivity for a result, with request code 1 and the new period's
        // URI as data.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TripActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        Uri period = started.intent.getData();
        // The new period is created in progress and keeps the fee of 20 from the prefilled field.
        assertEquals(1f, periodFloat(period, "period_in_progress"), 0);
        assertEquals(8f, periodFloat(period, "period_fuel_consumption"), 0);
        assertEquals(0f, periodFloat(period, "period_fuel_cost"), 0); // a lone point counts as empty
        assertEquals(20f, periodFloat(period, "period_uber_fee"), 0);
        // The confirmed values become the next defaults: consumption 8 replaces 12, and the fee
        // stays 20.
        assertEquals(8f, last.getFloat("last_fuel_consumption", 0), 0);
        assertEquals(20, last.getInt("last_uber_fee", 0));

        // Stands in for what TripActivity would have written before returning.
        trip(period, 1, 0, 1000, 1010f, t0(), t0() + 20 * MIN, 1500, 0, 10, 30);
        // A RESULT_OK carrying the period URI makes the activity load that period's trips into the
        // list.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(period));
        waitForRows(activity, 1);
        assertEquals("#1", text(row(list(activity), 0), R.id.trip_number_textview));
    }

    @Test
    public void periodListsTripsTitledByStartDayAndTileTapChangesShownValue() throws Exception {
        // The three-trip period is opened by URI, so no new-period dialog appears.
        PeriodActivity activity = open(threeTripPeriod());
        waitForRows(activity, 3);
        // The title is set once the data has loaded and uses the first trip's start day, 3 Mar, so
        // it is polled too.
        TestData.waitFor(() -> activity.getTitle().toString().equals("Trips on 3 Mar"));

        ListView list = list(activity);
        // Rows come newest first: position 0 is trip 3 (home), 1 is cancelled #2, and 2 is #1.
        View home = row(list, 0);
        // The home row shows no number, and its income field carries the "Going home" hint instead
        // of a value.
        assertEquals("", text(home, R.id.trip_number_textview));
        assertEquals("Going home", ((TextView) home.findViewById(R.id.trip_income_textview)).getHint());
        View cancelled = row(list, 1);
        assertEquals("#2", text(cancelled, R.id.trip_number_textview));
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.trip_list_item_cancelled).getVisibility());
        View first = row(list, 2);
        assertEquals("#1", text(first, R.id.trip_number_textview));
        assertEquals(View.GONE, first.findViewById(R.id.trip_list_item_cancelled).getVisibility());
        // By default each row shows its earning per hour, so trip 1 shows 30 as "$30.00/h".
        assertEquals("$30.00/h", text(first, R.id.trip_income_textview));

        // Tapping the earnings tile switches every row to plain earnings and stores the choice as
        // value_to_view 0, which later screens read.
        activity.findViewById(R.id.top_info_earnings).performClick();
        assertEquals("$10.00", text(row(list, 2), R.id.trip_income_textview));
        assertEquals(0, activity.getSharedPreferences("last_values", 0).getInt("value_to_view", -1));
    }

    @Test
    public void tilesSpanFirstStartToLastEndCountTripsButTheHomeTripAndAverageTheEarnings() throws Exception {
        PeriodActivity activity = open(threeTripPeriod());
        waitForRows(activity, 3);
        View tiles = activity.getWindow().getDecorView();

        // $10.00 matches the stored period earnings and also the trip sum 10 + 2 - 2.
        assertEquals("$10.00", text(tiles, R.id.earnings_textview));
        // Distance is the final minus the initial odometer: 1040 - 1000 = 40 km.
        assertEquals("40 km", text(tiles, R.id.distance_textview));
        // Time spans the period, 10:00 to 11:30, which is 90 minutes.
        assertEquals("1h 30min", text(tiles, R.id.time_textview));
        // Trips #1 and #2 (the cancelled one included) are counted. The home trip is not.
        assertEquals("2", text(tiles, R.id.trips_textview));
        // 10.00 over 40 km is 0.25 per km. The per-trip tile is 10.00 over 2 trips, which is 5.00.
        assertEquals("$0.25", text(tiles, R.id.earning_per_dist_textview));
        assertEquals("$6.67", text(tiles, R.id.earning_per_hour_textview));
        assertEquals("$5.00", text(tiles, R.id.earning_per_trip_textview));
        // Per-trip extremes leave out the latest (home) row: 2.00 .. 10.00.
        assertEquals(10f, activity.maxValues[2], 0);
        // Index 2 of the extremes arrays holds per-trip values. The minimum of 2 is the cancelled
        // trip's earning.
        assertEquals(2f, activity.minValues[2], 0);

        // Before the home trip, the latest finished trip is counted and is among the extremes.
        long t0 = t0();
        // A final time of 0 leaves this period in progress with no stored earnings or trip count.
        Uri running = TestData.period(resolver, t0, 0, 1000, 0, 0, 0, 0);
        trip(running, 1, 0, 1000, 1010f, t0, t0 + 20 * MIN, 1500, 0, 10, 30);
        // Its latest trip is a paid trip that earned 6, not a home trip.
        trip(running, 2, 0, 1010, 1020f, t0 + 30 * MIN, t0 + 60 * MIN, 1000, 0, 6, 12);
        PeriodActivity again = open(running);
        waitForRows(again, 2);
        tiles = again.getWindow().getDecorView();
        assertEquals("2", text(tiles, R.id.trips_textview));
        // Both trips count: (10 + 6) / 2 = 8.00.
        assertEquals("$8.00", text(tiles, R.id.earning_per_trip_textview));
        // The latest trip's 6 is now the minimum, so it was not left out of the extremes.
        assertEquals(6f, again.minValues[2], 0);
    }

    @Test
    public void editValuesDialogShowsStoredValuesSavesThemAndRecalculatesEarnings() throws Exception {
        long t0 = t0();
        // A finished 30-minute period over 1000 to 1020 km with stored earnings of 0. The 0 lets
        // the wait below detect the recalculation.
        Uri period = TestData.period(resolver, t0, t0 + 30 * MIN, 1000, 1020, 0, 0, 1);
        // One trip grossing 15.00 (1200 + 300 cents), with earnings still 0 until recalculated.
        long trip = trip(period, 1, 0, 1000, 1020f, t0, t0 + 30 * MIN, 1200, 300, 0, 0);
        PeriodActivity activity = open(period);
        waitForRows(activity, 1);

        shadowOf(activity).clickMenuItem(R.id.action_config);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The edit dialog is prefilled from the period row, with the 10, 1.5 and 25 that
        // TestData.period writes.
        assertEquals("10.0", field(dialog, R.id.fuel_consumption_edittext));
        assertEquals("1.5", field(dialog, R.id.fuel_price_edittext));
        assertEquals("25", field(dialog, R.id.uber_fee_edittext));
        setField(dialog, R.id.fuel_consumption_edittext, "8");
        setField(dialog, R.id.fuel_price_edittext, "2");
        setField(dialog, R.id.uber_fee_edittext, "20");
        confirm(dialog);
        // The recalculation finishes after the click returns, so the stored earnings are polled
        // until they change from 0.
        TestData.waitFor(() -> periodFloat(period, "period_earnings") != 0);

        assertEquals(8f, periodFloat(period, "period_fuel_consumption"), 0);
        assertEquals(2f, periodFloat(period, "period_fuel_cost"), 0);
        assertEquals(20f, periodFloat(period, "period_uber_fee"), 0);
        // 15 - 20% fee 3 - 20 km * 2 / 8 = 7 in 30 min.
        assertEquals(7f, tripInfoFloat(trip, "basic_trip_info_earnings"), 0.001);
        // 7 earned in half an hour is 14 per hour, for the trip and likewise for the period.
        assertEquals(14f, tripInfoFloat(trip, "basic_trip_info_earning_per_hour"), 0.001);
        assertEquals(7f, periodFloat(period, "period_earnings"), 0.001);
        assertEquals(14f, periodFloat(period, "period_earning_per_hour"), 0.001);
    }

    @Test
    public void recalculationReadsHomeTripEndClampsUnfinishedTripAndSumsPeriodOverTripTimes()
            throws Exception {
        long t0 = t0();
        // An in-progress period, so the test also covers recalculating a period with no final
        // time.
        Uri period = TestData.period(resolver, t0, 0, 1000, 0, 0, 0, 2);
        long paid = trip(period, 1, 0, 1000, 1020f, t0, t0 + 30 * MIN, 1200, 300, 0, 0);
        long cancel = trip(period, 2, 2, 1020, 1022f, t0 + 30 * MIN, t0 + 40 * MIN, 250, 0, 0, 0);
        long home = trip(period, 3, 1, 1030, 1040f, t0 + 45 * MIN, t0 + 60 * MIN, 0, 0, 0, 0);
        // Trip 4 has no end odometer. Its stored 99 must be overwritten, which shows unfinished
        // trips are recalculated too.
        long open = trip(period, 4, 0, 1040, null, t0 + 70 * MIN, 0, 0, 0, 99, 99);
        PeriodActivity activity = open(period);
        waitForRows(activity, 4);

        shadowOf(activity).clickMenuItem(R.id.action_config);
        // Confirming with the prefilled values unchanged still triggers the recalculation.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        TestData.waitFor(() -> periodFloat(period, "period_earnings") != 0);

        // 10 km/l, 1.5/l, 25%: 15 - 3.75 - 20 * 0.15 = 8.25 in 30 min.
        assertEquals(8.25f, tripInfoFloat(paid, "basic_trip_info_earnings"), 0.001);
        // 8.25 over 0.5 h is 16.5 per hour.
        assertEquals(16.5f, tripInfoFloat(paid, "basic_trip_info_earning_per_hour"), 0.001);
        // Cancel: its end is in the destination columns, 2.5 - 0.625 - 2 * 0.15 in 10 min.
        assertEquals(1.575f, tripInfoFloat(cancel, "basic_trip_info_earnings"), 0.001);
        // 1.575 over 10 minutes (1/6 h) is 9.45 per hour.
        assertEquals(9.45f, tripInfoFloat(cancel, "basic_trip_info_earning_per_hour"), 0.001);
        // Home: 10 km to the home odometer in 15 min.
        assertEquals(-1.5f, tripInfoFloat(home, "basic_trip_info_earnings"), 0.001);
        // 10 km of fuel at 0.15 per km is 1.5, so -1.5 over a quarter hour gives -6 per hour.
        assertEquals(-6f, tripInfoFloat(home, "basic_trip_info_earning_per_hour"), 0.001);
        // Unfinished: no end reading, no distance nor time.
        assertEquals(0f, tripInfoFloat(open, "basic_trip_info_earnings"), 0.001);
        assertEquals(0f, tripInfoFloat(open, "basic_trip_info_earning_per_hour"), 0.001);
        // Period: 17.5 - 4.375 - 32 * 0.15 = 8.325 over the 55 trip minutes.
        assertEquals(8.325f, periodFloat(period, "period_earnings"), 0.001);
        // 8.325 * 60 / 55 ≈ 9.0818. The 55 minutes are 30 + 10 + 15, with the unfinished trip
        // adding none.
        assertEquals(9.0818f, periodFloat(period, "period_earning_per_hour"), 0.001);
    }

    @Test
    public void confirmedDeleteRemovesPeriodWithItsTripsShowsToastAndFinishes() throws Exception {
        // A second period on the previous day, with one trip, checks that the delete only touches
        // the opened period.
        Uri other = TestData.period(resolver, t0() - TestData.DAY, t0(), 900, 1000, 5, 5, 1);
        trip(other, 1, 0, 900, 910f, t0() - TestData.DAY, t0(), 1000, 0, 5, 5);
        Uri period = threeTripPeriod();
        PeriodActivity activity = open(period);
        waitForRows(activity, 3);

        // Delete asks first, and only confirming the alert removes anything.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        confirm(ShadowAlertDialog.getLatestAlertDialog());

        // The period's own URI must return no rows after the delete.
        try (Cursor c = resolver.query(period, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(0, count(TripContract.TripTableContract.contentUri, period));
        assertEquals(0, count(TripContract.BasicTripInfoContract.contentUri, period));
        // The other period keeps its trip and basic_trip_info rows.
        assertEquals(1, count(TripContract.TripTableContract.contentUri, other));
        assertEquals(1, count(TripContract.BasicTripInfoContract.contentUri, other));
        assertEquals("Period deleted", ShadowToast.getTextOfLatestToast());
        // After deleting, the activity finishes, and the toast reports the delete.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingTripOpensTripActivityWithTheRowsTripId() throws Exception {
        long t0 = t0();
        Uri period = TestData.period(resolver, t0, t0 + 20 * MIN, 1000, 1010, 10, 30, 1);
        // A spare trip row so trip ids and basic_trip_info ids differ.
        ContentValues spare = new ContentValues();
        // The spare row belongs to no test period. It only shifts the trip table's ids.
        spare.put("period_id", 999);
        resolver.insert(TripContract.TripTableContract.contentUri, spare);
        long tripId = trip(period, 1, 0, 1000, 1010f, t0, t0 + 20 * MIN, 1500, 0, 10, 30);
        PeriodActivity activity = open(period);
        waitForRows(activity, 1);

        ListView list = list(activity);
        // The click passes the adapter's item id, just as a real tap would.
        list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), started.getComponent().getClassName());
        // The started intent must carry the trip URI built from the trip table's id, not the
        // basic_trip_info id.
        assertEquals(Uri.parse("content://com.syvabex.uberearnings/trip/" + tripId), started.getData());
    }
}
