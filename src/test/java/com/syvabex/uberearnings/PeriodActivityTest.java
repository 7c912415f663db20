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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/**
 * The period screen: creating a period, its trip list and tiles, editing its values with the
 * recalculation of loader 3, deleting it and opening a trip.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodActivityTest {

    private static final long MIN = 60000L;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** 3 Mar 2024, 10:00 local time. */
    private static long t0() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, 3, 10, 0);
        return c.getTimeInMillis();
    }

    /**
     * A finished trip as TripActivity writes it: the trip row (end in the home columns for mode
     * 1, in the destination columns otherwise; a null end leaves the trip unfinished) and its
     * basic_trip_info row. Returns the trip id.
     */
    private long trip(Uri period, int number, int mode, float startOdo, Float endOdo, long start,
                      long end, int fare, int surge, float earnings, float perHour) {
        long periodId = ContentUris.parseId(period);
        String end1 = mode == 1 ? "trip_home_" : "trip_destination_";
        ContentValues t = new ContentValues();
        t.put("period_id", periodId);
        t.put("trip_number", number);
        t.put("mode", mode);
        t.put("step", endOdo == null ? 1 : 5);
        t.put("trip_start_odometer", startOdo);
        t.put("trip_start_time", start);
        if (endOdo != null) {
            t.put(end1 + "odometer", endOdo);
            t.put(end1 + "time", end);
        }
        t.put("trip_fare", fare);
        t.put("trip_surge", surge);
        long tripId = ContentUris.parseId(resolver.insert(TripContract.TripTableContract.contentUri, t));
        ContentValues b = new ContentValues();
        b.put("trip_id", tripId);
        b.put("period_id", periodId);
        b.put("basic_trip_info_trip_number", number);
        b.put("basic_trip_info_mode", mode);
        b.put("basic_trip_info_start_time", start);
        b.put("basic_trip_info_final_time", end);
        b.put("basic_trip_info_start_odo", startOdo);
        b.put("basic_trip_info_final_odo", endOdo == null ? 0 : endOdo);
        b.put("basic_trip_info_earnings", earnings);
        b.put("basic_trip_info_earning_per_hour", perHour);
        resolver.insert(TripContract.BasicTripInfoContract.contentUri, b);
        return tripId;
    }

    /**
     * Trip #1 (1000-1010 km, 0-20 min, 10.00), cancelled #2 (1015-1017, 30-40 min, 2.00) and the
     * home trip #3 (1020-1040, 60-90 min, -2.00): 40 km and 90 min from first start to last end.
     */
    private Uri threeTripPeriod() {
        long t0 = t0();
        Uri period = TestData.period(resolver, t0, t0 + 90 * MIN, 1000, 1040, 10, 6.67f, 1);
        trip(period, 1, 0, 1000, 1010f, t0, t0 + 20 * MIN, 1500, 0, 10, 30);
        trip(period, 2, 2, 1015, 1017f, t0 + 30 * MIN, t0 + 40 * MIN, 250, 0, 2, 12);
        trip(period, 3, 1, 1020, 1040f, t0 + 60 * MIN, t0 + 90 * MIN, 0, 0, -2, -4);
        return period;
    }

    private static PeriodActivity open(Uri period) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PeriodActivity.class)
                .setData(period);
        return Robolectric.buildActivity(PeriodActivity.class, intent).setup().get();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.trip_list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private void waitForRows(final Activity activity, final int rows) throws Exception {
        TestData.waitFor(() -> list(activity).getAdapter().getCount() == rows);
    }

    private float periodFloat(Uri period, String column) {
        try (Cursor c = resolver.query(period, new String[]{column}, null, null, null)) {
            c.moveToFirst();
            return c.getFloat(0);
        }
    }

    private float tripInfoFloat(long tripId, String column) {
        try (Cursor c = resolver.query(TripContract.BasicTripInfoContract.contentUri,
                new String[]{column}, "trip_id=?", new String[]{String.valueOf(tripId)}, null)) {
            c.moveToFirst();
            return c.getFloat(0);
        }
    }

    private int count(Uri table, String periodColumn, Uri period) {
        try (Cursor c = resolver.query(table, null, periodColumn + "=?",
                new String[]{String.valueOf(ContentUris.parseId(period))}, null)) {
            return c.getCount();
        }
    }

    /** OK / Delete; the dialog delivers the click through the main looper. */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setField(AlertDialog dialog, int id, String value) {
        ((TextView) dialog.findViewById(id)).setText(value);
    }

    @Test
    public void newPeriodDialogOffersLastValuesCreatesPeriodStartsTripActivityAndLoadsReturnedPeriod()
            throws Exception {
        SharedPreferences last = RuntimeEnvironment.getApplication()
                .getSharedPreferences("last_values", 0);
        last.edit().putFloat("last_fuel_consumption", 12f).putFloat("last_fuel_price", 1.5f)
                .putInt("last_uber_fee", 20).commit();
        PeriodActivity activity = Robolectric.buildActivity(PeriodActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("12.0", text(dialog.getWindow().getDecorView(), R.id.fuel_consumption_edittext));
        assertEquals("1.5", text(dialog.getWindow().getDecorView(), R.id.fuel_price_edittext));
        assertEquals("20", text(dialog.getWindow().getDecorView(), R.id.uber_fee_edittext));
        setField(dialog, R.id.fuel_consumption_edittext, "8");
        confirm(dialog);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TripActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        Uri period = started.intent.getData();
        assertEquals(1f, periodFloat(period, "period_in_progress"), 0);
        assertEquals(8f, periodFloat(period, "period_fuel_consumption"), 0);
        assertEquals(1.5f, periodFloat(period, "period_fuel_cost"), 0);
        assertEquals(20f, periodFloat(period, "period_uber_fee"), 0);
        assertEquals(8f, last.getFloat("last_fuel_consumption", 0), 0);
        assertEquals(1.5f, last.getFloat("last_fuel_price", 0), 0);
        assertEquals(20, last.getInt("last_uber_fee", 0));

        trip(period, 1, 0, 1000, 1010f, t0(), t0() + 20 * MIN, 1500, 0, 10, 30);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(period));
        waitForRows(activity, 1);
        assertEquals("#1", text(row(list(activity), 0), R.id.trip_number_textview));
    }

    @Test
    public void periodListsTripsTitledByStartDayAndTileTapChangesShownValue() throws Exception {
        PeriodActivity activity = open(threeTripPeriod());
        waitForRows(activity, 3);
        TestData.waitFor(() -> activity.getTitle().toString().equals("Trips on 3 Mar"));

        ListView list = list(activity);
        View home = row(list, 0);
        assertEquals("", text(home, R.id.trip_number_textview));
        assertEquals("Going home", ((TextView) home.findViewById(R.id.trip_income_textview)).getHint());
        View cancelled = row(list, 1);
        assertEquals("#2", text(cancelled, R.id.trip_number_textview));
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.trip_list_item_cancelled).getVisibility());
        View first = row(list, 2);
        assertEquals("#1", text(first, R.id.trip_number_textview));
        assertEquals(View.GONE, first.findViewById(R.id.trip_list_item_cancelled).getVisibility());
        assertEquals("$30.00/h", text(first, R.id.trip_income_textview));

        activity.findViewById(R.id.top_info_earnings).performClick();
        assertEquals("$10.00", text(row(list, 2), R.id.trip_income_textview));
        assertEquals(0, activity.getSharedPreferences("last_values", 0).getInt("value_to_view", -1));
    }

    @Test
    public void tilesSpanFirstStartToLastEndCountRowsMinusOneAndAverageTheEarnings() throws Exception {
        PeriodActivity activity = open(threeTripPeriod());
        waitForRows(activity, 3);

        assertEquals("$10.00", text(activity.getWindow().getDecorView(), R.id.earnings_textview));
        assertEquals("40 km", text(activity.getWindow().getDecorView(), R.id.distance_textview));
        assertEquals("1h 30min", text(activity.getWindow().getDecorView(), R.id.time_textview));
        assertEquals("2", text(activity.getWindow().getDecorView(), R.id.trips_textview));
        assertEquals("$0.25", text(activity.getWindow().getDecorView(), R.id.earning_per_dist_textview));
        assertEquals("$6.67", text(activity.getWindow().getDecorView(), R.id.earning_per_hour_textview));
        assertEquals("$5.00", text(activity.getWindow().getDecorView(), R.id.earning_per_trip_textview));
        // Per-trip extremes leave out the latest (home) row: 2.00 .. 10.00.
        assertEquals(10f, activity.maxValues[2], 0);
        assertEquals(2f, activity.minValues[2], 0);
    }

    @Test
    public void editValuesDialogShowsStoredValuesSavesThemAndRecalculatesEarnings() throws Exception {
        long t0 = t0();
        Uri period = TestData.period(resolver, t0, t0 + 30 * MIN, 1000, 1020, 0, 0, 1);
        long trip = trip(period, 1, 0, 1000, 1020f, t0, t0 + 30 * MIN, 1200, 300, 0, 0);
        PeriodActivity activity = open(period);
        waitForRows(activity, 1);

        shadowOf(activity).clickMenuItem(R.id.action_config);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("10.0", text(dialog.getWindow().getDecorView(), R.id.fuel_consumption_edittext));
        assertEquals("1.5", text(dialog.getWindow().getDecorView(), R.id.fuel_price_edittext));
        assertEquals("25", text(dialog.getWindow().getDecorView(), R.id.uber_fee_edittext));
        setField(dialog, R.id.fuel_consumption_edittext, "8");
        setField(dialog, R.id.fuel_price_edittext, "2");
        setField(dialog, R.id.uber_fee_edittext, "20");
        confirm(dialog);
        TestData.waitFor(() -> periodFloat(period, "period_earnings") != 0);

        assertEquals(8f, periodFloat(period, "period_fuel_consumption"), 0);
        assertEquals(2f, periodFloat(period, "period_fuel_cost"), 0);
        assertEquals(20f, periodFloat(period, "period_uber_fee"), 0);
        // 15.00 gross - 20% fee 3.00 - 20 km * 2 / 8 = 5.00 fuel = 7.00, over 30 min.
        assertEquals(7f, tripInfoFloat(trip, "basic_trip_info_earnings"), 0.001);
        assertEquals(14f, tripInfoFloat(trip, "basic_trip_info_earning_per_hour"), 0.001);
        assertEquals(7f, periodFloat(period, "period_earnings"), 0.001);
        assertEquals(14f, periodFloat(period, "period_earning_per_hour"), 0.001);
    }

    @Test
    public void recalculationReadsHomeTripEndClampsUnfinishedTripAndSumsPeriodOverTripTimes()
            throws Exception {
        long t0 = t0();
        Uri period = TestData.period(resolver, t0, 0, 1000, 0, 0, 0, 2);
        long paid = trip(period, 1, 0, 1000, 1020f, t0, t0 + 30 * MIN, 1200, 300, 0, 0);
        long home = trip(period, 2, 1, 1030, 1040f, t0 + 45 * MIN, t0 + 60 * MIN, 0, 0, 0, 0);
        long open = trip(period, 3, 0, 1040, null, t0 + 70 * MIN, 0, 0, 0, 99, 99);
        PeriodActivity activity = open(period);
        waitForRows(activity, 3);

        shadowOf(activity).clickMenuItem(R.id.action_config);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        TestData.waitFor(() -> periodFloat(period, "period_earnings") != 0);

        // Values 10 km/l, 1.5 per litre, 25% fee. Paid: 15 - 3.75 - 20 * 0.15 = 8.25 over 30 min.
        assertEquals(8.25f, tripInfoFloat(paid, "basic_trip_info_earnings"), 0.001);
        assertEquals(16.5f, tripInfoFloat(paid, "basic_trip_info_earning_per_hour"), 0.001);
        // Home: 10 km from the home odometer, 15 min: -1.50 and -6.00/h.
        assertEquals(-1.5f, tripInfoFloat(home, "basic_trip_info_earnings"), 0.001);
        assertEquals(-6f, tripInfoFloat(home, "basic_trip_info_earning_per_hour"), 0.001);
        // Unfinished: no end reading counts as no distance and no time.
        assertEquals(0f, tripInfoFloat(open, "basic_trip_info_earnings"), 0.001);
        assertEquals(0f, tripInfoFloat(open, "basic_trip_info_earning_per_hour"), 0.001);
        // Period: 15 - 3.75 - 30 km * 0.15 = 6.75 over the 45 trip minutes (not the 70 elapsed).
        assertEquals(6.75f, periodFloat(period, "period_earnings"), 0.001);
        assertEquals(9f, periodFloat(period, "period_earning_per_hour"), 0.001);
    }

    @Test
    public void confirmedDeleteRemovesPeriodWithItsTripsShowsToastAndFinishes() throws Exception {
        Uri other = TestData.period(resolver, t0() - TestData.DAY, t0(), 900, 1000, 5, 5, 1);
        trip(other, 1, 0, 900, 910f, t0() - TestData.DAY, t0(), 1000, 0, 5, 5);
        Uri period = threeTripPeriod();
        PeriodActivity activity = open(period);
        waitForRows(activity, 3);

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        confirm(ShadowAlertDialog.getLatestAlertDialog());

        try (Cursor c = resolver.query(period, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(0, count(TripContract.TripTableContract.contentUri, "period_id", period));
        assertEquals(0, count(TripContract.BasicTripInfoContract.contentUri, "period_id", period));
        assertEquals(1, count(TripContract.TripTableContract.contentUri, "period_id", other));
        assertEquals(1, count(TripContract.BasicTripInfoContract.contentUri, "period_id", other));
        assertEquals("Period deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingTripOpensTripActivityWithTheRowsTripId() throws Exception {
        long t0 = t0();
        Uri period = TestData.period(resolver, t0, t0 + 60 * MIN, 1000, 1030, 5, 5, 2);
        // An extra trip row without basic info so trip ids and basic_trip_info ids differ.
        ContentValues spare = new ContentValues();
        spare.put("period_id", 999);
        resolver.insert(TripContract.TripTableContract.contentUri, spare);
        long tripId = trip(period, 1, 0, 1000, 1010f, t0, t0 + 20 * MIN, 1500, 0, 10, 30);
        trip(period, 2, 0, 1010, 1030f, t0 + 30 * MIN, t0 + 60 * MIN, 1500, 0, 10, 20);
        PeriodActivity activity = open(period);
        waitForRows(activity, 2);

        ListView list = list(activity);
        list.performItemClick(row(list, 1), 1, list.getAdapter().getItemId(1));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse("content://com.syvabex.uberearnings/trip/" + tripId), started.getData());
    }
}
