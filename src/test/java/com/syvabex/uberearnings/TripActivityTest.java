/*
 * Drives TripActivity through its two pager tabs the way a user would: the info tab at position 0
 * and the summary tab at 1. Taps on info-tab fields open dialogs that the helpers fill and
 * confirm, and overflow items are chosen through the action bar's popup list. Each step is checked
 * against the trip, basic_trip_info and period rows read back through the resolver. An activity
 * opens either on a new period's URI, where entries start trip 1, or on an existing trip's URI.
 * Every controller is kept so that the @After method can destroy it. The main looper is idled
 * after each action, because dialog clicks and loader results arrive through it.
 */
package com.syvabex.uberearnings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.syvabex.uberearnings.data.TripContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.*;

/** TripActivity started as PeriodActivity starts it: with a new period's URI or a trip's URI. */
@RunWith(RobolectricTestRunner.class)
public class TripActivityTest {

    private static final Uri TRIPS = TripContract.TripTableContract.contentUri;
    private static final Uri BASIC = TripContract.BasicTripInfoContract.contentUri;
    /**
     * A fixed base instant. insertTrip places every stage at T0 plus whole minutes.
     */
    private static final long T0 = 1_700_000_000_000L;
    private static final long MIN = 60_000L;

    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Each controller built by open(), kept so that destroyActivities can tear it down after the
     * test.
     */
    private final List<ActivityController<TripActivity>> opened = new ArrayList<>();

    // ---- jobs ----

    @Test
    public void recordTrip_eachEntryStampsTimeAndDate_movesHint_andWritesTripRows() throws Exception {
        // A new in-progress period with stored earnings 99. Later checks see whether that value is
        // kept or rewritten.
        Uri period = newPeriod();
        TripActivity a = open(period);
        // The result is set on opening, so PeriodActivity gets the period URI back even if the
        // user leaves at once.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(period, shadowOf(a).getResultIntent().getData());
        // The "click here" hint marks the next entry expected, here the start odometer.
        assertEquals("start_odometer_textview", hinted(a));

        // The first odometer entry creates trip 1 at step 1, mode 0, linked to the period.
        odometer(a, R.id.start_odometer_textview, "1000");
        Map<String, Object> trip = trip(period, 1);
        // has() compares against cursor types, so integers are Long (0L) and floats are Double
        // (1000.0).
        has(trip, "period_id", ContentUris.parseId(period), "mode", 0L, "step", 1L, "trip_start_odometer", 1000.0);
        has(basic(trip), "period_id", ContentUris.parseId(period), "basic_trip_info_trip_number", 1L,
                "basic_trip_info_mode", 0L);
        // Each entry stamps the current time and date into the stage's columns and into the H:mm
        // and d MMM fields.
        assertStamped(a, R.id.start_time_textview, R.id.start_date_textview, trip.get("trip_start_time"));
        assertEquals("departure_odometer_textview", hinted(a));
        // Trip 1's start odometer also becomes the period's initial odometer.
        has(row(period, null), "period_initial_odo", 1000.0);

        odometer(a, R.id.departure_odometer_textview, "1004.5");
        trip = trip(period, 1);
        has(trip, "step", 2L, "trip_departure_odometer", 1004.5);
        assertStamped(a, R.id.departure_time_textview, R.id.departure_date_textview, trip.get("trip_departure_time"));
        assertEquals("destination_odometer_textview", hinted(a));

        // After the destination entry the step reads 4, and the hint moves on to the fare.
        odometer(a, R.id.destination_odometer_textview, "1016");
        trip = trip(period, 1);
        has(trip, "step", 4L, "trip_destination_odometer", 1016.0);
        assertStamped(a, R.id.destination_time_textview, R.id.destination_date_textview, trip.get("trip_destination_time"));
        assertEquals("fare_textview", hinted(a));

        // The fare and surge are stored as cents: 12.5 becomes 1250 and 2.5 becomes 250.
        fare(a, "12.5", "2.5");
        trip = trip(period, 1);
        has(trip, "step", 5L, "trip_fare", 1250L, "trip_surge", 250L);
        assertEquals(money(12.5), infoText(a, R.id.fare_textview));
        assertEquals(View.VISIBLE, info(a, R.id.surge_group).getVisibility());
        // The basic row mirrors each stage: start to start, departure to pickup, destination to
        // final.
        sameStage(trip, "trip_start", "basic_trip_info_start");
        sameStage(trip, "trip_departure", "basic_trip_info_pickup");
        sameStage(trip, "trip_destination", "basic_trip_info_final");
        // Finishing a trip does not close the period. Only the home entry does that.
        has(row(period, null), "period_in_progress", 1L);
    }

    @Test
    public void pickers_changeRecordedTimeAndDate_writeThemBackToTheStageColumns() throws Exception {
        Uri period = newPeriod();
        TripActivity a = open(period);
        odometer(a, R.id.start_odometer_textview, "1000");
        odometer(a, R.id.departure_odometer_textview, "1004");
        Map<String, Object> before = trip(period, 1);

        // Tapping the time field shows a TimePickerDialog from a dialog fragment tagged
        // "timePicker".
        info(a, R.id.departure_time_textview).performClick();
        idle();
        TimePickerDialog timeDialog = (TimePickerDialog) picker(a, "timePicker");
        timeDialog.updateTime(9, 7);
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Calendar expected = Calendar.getInstance();
        // The expected value keeps the stored departure day, truncated to the whole minute. Then
        // 9:07 replaces the hour and minute, so the picker writes whole minutes.
        expected.setTimeInMillis((Long) before.get("trip_departure_time") / MIN * MIN);
        expected.set(Calendar.HOUR_OF_DAY, 9);
        expected.set(Calendar.MINUTE, 7);
        has(trip(period, 1), "trip_departure_time", expected.getTimeInMillis());
        sameStage(trip(period, 1), "trip_departure", "basic_trip_info_pickup");
        assertEquals("9:07", infoText(a, R.id.departure_time_textview));

        info(a, R.id.departure_date_textview).performClick();
        idle();
        DatePickerDialog dateDialog = (DatePickerDialog) picker(a, "datePicker");
        // Changing the date keeps the 9:07 time and leaves trip_start_time untouched.
        dateDialog.updateDate(2024, Calendar.MARCH, 5);
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        expected.set(2024, Calendar.MARCH, 5);
        has(trip(period, 1), "trip_departure_time", expected.getTimeInMillis(),
                "trip_start_time", before.get("trip_start_time"));
        sameStage(trip(period, 1), "trip_departure", "basic_trip_info_pickup");
        assertEquals(format("d MMM", expected.getTimeInMillis()), infoText(a, R.id.departure_date_textview));
    }

    @Test
    public void menu_nextTripCancelTripGoHome_giveModes0_2_1_andReachingHomeEndsPeriod() throws Exception {
        Uri period = newPeriod();
        TripActivity a = open(period);
        odometer(a, R.id.start_odometer_textview, "1000");
        odometer(a, R.id.departure_odometer_textview, "1004");
        odometer(a, R.id.destination_odometer_textview, "1016");
        fare(a, "12.5", "2.5");
        // Once trip 1 is finished, the overflow offers the next trip and going home, but not
        // cancel.
        assertEquals("next home", menu(a));

        // The next trip (2) starts at step 1 with trip 1's destination odometer 1016 and its
        // destination time.
        tapMenu(a, R.id.action_next_trip);
        idle();
        Map<String, Object> second = trip(period, 2);
        has(second, "mode", 0L, "step", 1L, "trip_start_odometer", 1016.0,
                "trip_start_time", trip(period, 1).get("trip_destination_time"));
        sameStage(second, "trip_start", "basic_trip_info_start");
        assertEquals("departure_odometer_textview", hinted(a));
        odometer(a, R.id.start_odometer_textview, "1016"); // only trip 1's start is the period's initial odometer

        odometer(a, R.id.departure_odometer_textview, "1018");
        // After the departure entry, only cancel is offered.
        assertEquals("cancel", menu(a));
        tapMenu(a, R.id.action_cancel_trip);
        idle();
        second = trip(period, 2);
        // Cancelling sets mode 2 and returns to step 2, clearing the departure odometer and time.
        // The basic row's pickup odometer becomes -1.0 and its pickup time null.
        has(second, "mode", 2L, "step", 2L, "trip_departure_odometer", null, "trip_departure_time", null);
        has(basic(second), "basic_trip_info_mode", 2L, "basic_trip_info_pickup_odo", -1.0,
                "basic_trip_info_pickup_time", null);
        // A cancelled trip's end is entered in the cancel field instead of the destination field.
        assertEquals("cancel_odometer_textview", hinted(a));
        odometer(a, R.id.cancel_odometer_textview, "1020");
        // An empty surge is accepted, and the fare brings trip 2 to step 5.
        fare(a, "5", "");
        has(trip(period, 2), "step", 5L);
        assertEquals("next home", menu(a));

        tapMenu(a, R.id.action_go_home);
        idle();
        // Going home opens trip 3 in mode 1 at step 2, starting from trip 2's end reading of 1020.
        has(trip(period, 3), "mode", 1L, "step", 2L, "trip_start_odometer", 1020.0);
        assertEquals("home_odometer_textview", hinted(a));
        odometer(a, R.id.home_odometer_textview, "1030");
        Map<String, Object> home = trip(period, 3);
        has(home, "step", 5L, "trip_home_odometer", 1030.0);
        // The home entry closes the period: in progress 0, final odometer and time from the home
        // stage, and a stored trip count of 1 out of the three rows.
        has(row(period, null), "period_in_progress", 0L, "period_final_odo", 1030.0, "period_initial_odo", 1000.0,
                "period_final_time", home.get("trip_home_time"), "period_number_of_trips", 1L);
        // A closed period offers nothing, so no overflow button is shown.
        assertEquals("", menu(a));
    }

    @Test
    public void summaryTab_showsTripAndPeriodSoFar_writesTripEarnings_andKeepsDetailToggles() throws Exception {
        Uri period = newPeriod();
        // Trip 1: fare 12.00, 1000 to 1016 km, 0 to 30 minutes.
        insertTrip(period, 1, 0, 5, 1200, 0, 1000, 1004, 1016, 0, 10, 30);
        // Trip 2, the one opened: fare 10.00 plus surge 2.00, 1016 to 1030 km, 30 to 60 minutes.
        Uri second = insertTrip(period, 2, 0, 5, 1000, 200, 1016, 1018, 1030, 30, 40, 60);
        // Trip 3 goes home with no departure: 1030 to 1040 km, ending at minute 80.
        insertTrip(period, 3, 1, 5, 0, 0, 1030, -1, 1040, 60, -1, 80);
        TripActivity a = open(second);
        // The summary tab is filled by a loader, so the test waits for text to appear.
        waitForText(a, R.id.fare_current_textview);

        // trip 2: 12.00 gross - 25 % fee - 14 km at 1.5 per 10 km, 30 min; trips 1-2: 24.00, 30 km, 1 h
        assertEquals(money(10), summaryText(a, R.id.fare_current_textview));
        // Fare so far, 22, is trip 1's 12 plus trip 2's 10. Trip 2's surge of 2 is shown on its
        // own line.
        assertEquals(money(22), summaryText(a, R.id.fare_textview));
        assertEquals(money(2), summaryText(a, R.id.surge_current_textview));
        assertEquals("14 km", summaryText(a, R.id.distance_total_current_textview));
        assertEquals("30 km", summaryText(a, R.id.distance_total_textview));
        assertEquals("30min", summaryText(a, R.id.time_total_current_textview));
        assertEquals("1h", summaryText(a, R.id.time_total_textview));
        // Trip 2: 12 - 3 (25 %) - 14 km * 0.15 = 6.9. Trips 1-2: 24 - 6 - 30 * 0.15 = 13.5.
        assertEquals(money(6.9), summaryText(a, R.id.earning_current_textview));
        assertEquals(money(13.5), summaryText(a, R.id.earning_textview));

        // Opening the trip also writes its computed figures into its basic_trip_info row.
        Map<String, Object> basic = row(BASIC, "trip_id=?", String.valueOf(ContentUris.parseId(second)));
        assertEquals(6.9, (Double) basic.get("basic_trip_info_earnings"), 1e-3);
        // 6.9 over half an hour is 13.8 per hour. The multiplier is the gross over the fare: 12 /
        // 10 = 1.2.
        assertEquals(13.8, (Double) basic.get("basic_trip_info_earning_per_hour"), 1e-3);
        assertEquals(1.2, (Double) basic.get("basic_trip_info_multiplier"), 1e-3);
        // The period still holds 99, because trip 2 is not the last trip of the period.
        has(row(period, null), "period_earnings", 99.0);

        // Tapping the earning line shows its details and stores that choice in last_values.
        summary(a, R.id.earning_line).performClick();
        assertEquals(View.VISIBLE, summary(a, R.id.earning_detail_group).getVisibility());
        assertTrue(app.getSharedPreferences("last_values", 0).getBoolean("show_earning_detail", false));
        TripActivity again = open(second);
        // A new activity reads the stored choice, so the earning details open already shown.
        assertEquals(View.VISIBLE, summary(again, R.id.earning_detail_group).getVisibility());
        // Each detail group has its own stored flag, so the distance details stay hidden.
        assertEquals(View.GONE, summary(again, R.id.distance_detail_group).getVisibility());
        summary(again, R.id.earning_line).performClick();
        assertEquals(View.GONE, summary(again, R.id.earning_detail_group).getVisibility());
        assertFalse(app.getSharedPreferences("last_values", 0).getBoolean("show_earning_detail", true));
    }

    // ---- rules ----

    @Test
    public void goHomeOnStartedTrip_turnsThatTripHome_earlierEditKeepsStepAndTime_homeClosesPeriod() throws Exception {
        Uri period = newPeriod();
        TripActivity a = open(period);
        odometer(a, R.id.start_odometer_textview, "1000");
        // With only the start entered, the overflow offers home and cancel but not the next trip.
        assertEquals("home cancel", menu(a));
        // Going home on a started trip turns that same trip into the home trip instead of adding
        // trip 2.
        tapMenu(a, R.id.action_go_home);
        idle();
        Map<String, Object> trip = trip(period, 1);
        has(trip, "mode", 1L, "step", 2L);
        has(basic(trip), "basic_trip_info_mode", 1L);
        assertEquals(View.VISIBLE, info(a, R.id.home_group).getVisibility());
        assertEquals("home_odometer_textview", hinted(a));
        assertEquals("", menu(a));

        // Correcting the start odometer changes only the reading. The step and the recorded start
        // time stay as they were.
        odometer(a, R.id.start_odometer_textview, "1001");
        has(trip(period, 1), "step", 2L, "trip_start_odometer", 1001.0, "trip_start_time", trip.get("trip_start_time"));
        sameStage(trip(period, 1), "trip_start", "basic_trip_info_start");
        // The correction is copied into the period's initial odometer as well.
        has(row(period, null), "period_initial_odo", 1001.0);

        // The home entry finishes the trip at step 5, with the end written to the home columns
        // only.
        odometer(a, R.id.home_odometer_textview, "1010");
        trip = trip(period, 1);
        has(trip, "step", 5L, "trip_home_odometer", 1010.0, "trip_destination_odometer", null);
        sameStage(trip, "trip_home", "basic_trip_info_final");
        // With only a home trip, the period closes with a stored count of 0 trips.
        has(row(period, null), "period_in_progress", 0L, "period_final_odo", 1010.0,
                "period_final_time", trip.get("trip_home_time"), "period_number_of_trips", 0L);
        // once the home trip is the last one the summary writes the period's earnings: 9 km of fuel
        TestData.waitFor(() -> Math.abs((Double) row(period, null).get("period_earnings") + 1.35) < 1e-3);
        has(basic(trip), "basic_trip_info_multiplier", 1.0); // no fare, no surge multiplier
    }

    @Test
    public void cancelTripOpenedByTripUri_loadsBothTabs_endEntryGoesToDestinationColumns() throws Exception {
        Uri period = newPeriod();
        insertTrip(period, 1, 0, 5, 1200, 0, 1000, 1004, 1016, 0, 10, 30);
        // A cancelled trip (mode 2) at step 2, starting at 1016 with no departure and no end.
        Uri cancel = insertTrip(period, 2, 2, 2, 0, 0, 1016, -1, -1, 30, -1, -1);
        TripActivity a = open(cancel);
        waitForText(a, R.id.fare_textview);
        // The period's fare so far holds only trip 1's 12.00.
        assertEquals(money(12), summaryText(a, R.id.fare_textview));
        assertEquals(View.VISIBLE, info(a, R.id.cancel_group).getVisibility());
        // Opened by URI, the info tab reloads the stored start reading as "1016.0 km".
        assertEquals("1016.0 km", infoText(a, R.id.start_odometer_textview));
        assertEquals("cancel_odometer_textview", hinted(a));
        // An open cancelled trip offers no overflow items.
        assertEquals("", menu(a));

        odometer(a, R.id.cancel_odometer_textview, "1019");
        odometer(a, R.id.cancel_odometer_textview, "."); // text that is no number keeps the entry
        Map<String, Object> trip = row(cancel, null);
        // The cancel entry moves the trip to step 4. Its reading goes to the destination columns,
        // not the home ones.
        has(trip, "step", 4L, "trip_destination_odometer", 1019.0, "trip_home_odometer", null);
        sameStage(trip, "trip_destination", "basic_trip_info_final");
        assertEquals("fare_textview", hinted(a));

        // the cancel trip drove 3 km from its start (it has no departure)
        TestData.waitFor(() -> !"0 km".equals(summaryText(a, R.id.distance_total_current_textview)));
        // Trip distance is 1019 - 1016 = 3 km. The period's 19 km is trip 1's 16 plus these 3.
        assertEquals("3 km", summaryText(a, R.id.distance_total_current_textview));
        assertEquals("19 km", summaryText(a, R.id.distance_total_textview));

        fare(a, "3", "");
        fare(a, ".", ".");
        // A fare of "." is no number, so the stored fare of 300 and surge of 0 are kept.
        has(row(cancel, null), "step", 5L, "trip_fare", 300L, "trip_surge", 0L);
        assertEquals(money(3), infoText(a, R.id.fare_textview));
    }

    /**
     * A final time of 0 leaves the period in progress. Earnings start at 99 so later rewrites can
     * be detected.
     */
    private Uri newPeriod() { return TestData.period(resolver, T0, 0, 0, 0, 99, 0, 0); }

    /** A trip row and its basic_trip_info row; odometers or minutes (after T0) below 0 stay empty. */
    private Uri insertTrip(Uri period, int number, int mode, int step, int fare, int surge,
                           float start, float mid, float end, int startMin, int midMin, int endMin) {
        // The trip row only. The summary tab has to compute the figures for the basic row below.
        ContentValues trip = new ContentValues();
        trip.put("period_id", ContentUris.parseId(period));
        trip.put("trip_number", number);
        trip.put("mode", mode);
        trip.put("step", step);
        trip.put("trip_fare", fare);
        trip.put("trip_surge", surge);
        trip.put("trip_start_odometer", start);
        // Stage times are T0 plus whole minutes. A negative midMin or endMin only matters when its
        // odometer is set.
        trip.put("trip_start_time", T0 + startMin * MIN);
        // A negative middle reading leaves the departure columns unset, as for a cancel or home
        // trip.
        if (mid >= 0) {
            trip.put("trip_departure_odometer", mid);
            trip.put("trip_departure_time", T0 + midMin * MIN);
        }
        if (end >= 0) {
            // The end reading goes to the home columns for mode 1 and to the destination columns
            // for any other mode.
            trip.put(mode == 1 ? "trip_home_odometer" : "trip_destination_odometer", end);
            trip.put(mode == 1 ? "trip_home_time" : "trip_destination_time", T0 + endMin * MIN);
        }
        Uri uri = resolver.insert(TRIPS, trip);
        ContentValues basic = new ContentValues();
        basic.put("trip_id", ContentUris.parseId(uri));
        basic.put("period_id", ContentUris.parseId(period));
        // The basic row carries only its ids, so its earnings are whatever the activity writes.
        resolver.insert(BASIC, basic);
        return uri;
    }

    private TripActivity open(Uri uri) {
        ActivityController<TripActivity> controller = Robolectric.buildActivity(TripActivity.class,
                new Intent(app, TripActivity.class).setData(uri)).setup();
        opened.add(controller);
        // Lets the posted work of creation run before the test inspects views.
        idle();
        return controller.get();
    }

    /** Destroyed so that no loader of this test delivers into the next one. */
    @After
    public void destroyActivities() {
        // Each controller goes through pause, stop and destroy in order. The idle then flushes
        // whatever that posts.
        opened.forEach(controller -> controller.pause().stop().destroy());
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static Fragment tab(TripActivity a, int position) {
        // The tab fragments come from the pager adapter's cache: position 0 is the info tab and 1
        // is the summary tab.
        return ((TripTabsAdapter) ((ViewPager) a.findViewById(R.id.pager)).getAdapter()).getCachedFragment(position);
    }

    private static View info(TripActivity a, int id) { return tab(a, 0).getView().findViewById(id); }

    private static String infoText(TripActivity a, int id) { return ((TextView) info(a, id)).getText().toString(); }

    private static View summary(TripActivity a, int id) { return tab(a, 1).getView().findViewById(id); }

    private static String summaryText(TripActivity a, int id) { return ((TextView) summary(a, id)).getText().toString(); }

    private static void waitForText(TripActivity a, int summaryId) throws Exception {
        // An empty field means the summary loader has not delivered yet.
        TestData.waitFor(() -> summaryText(a, summaryId).length() > 0);
    }

    /** Taps the info-tab view, types into the dialog's fields (id, text, ...) and presses OK. */
    private static void enter(TripActivity a, int tapped, Object... fieldsAndTexts) {
        info(a, tapped).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails at once if the tapped field opened no dialog, for example when the entry is not
        // allowed at that step.
        assertTrue("no dialog opened", dialog != null && dialog.isShowing());
        // The arguments alternate between a field id and the text to type into that field.
        for (int i = 0; i < fieldsAndTexts.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) fieldsAndTexts[i])).setText((String) fieldsAndTexts[i + 1]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void odometer(TripActivity a, int id, String value) {
        enter(a, id, R.id.dialog_odometer_edittext, value);
    }

    private static void fare(TripActivity a, String fare, String surge) {
        enter(a, R.id.fare_textview, R.id.dialog_fare_edittext, fare, R.id.dialog_surge_edittext, surge);
    }

    private static android.app.Dialog picker(TripActivity a, String tag) {
        // The picker dialogs are support-library DialogFragments, found by the tag they were shown
        // with.
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The visible info-tab field that carries the "click here" hint, or "". */
    private static String hinted(TripActivity a) {
        String hint = a.getString(R.string.click_here);
        int[] ids = {R.id.start_odometer_textview, R.id.departure_odometer_textview,
                R.id.destination_odometer_textview, R.id.cancel_odometer_textview,
                R.id.home_odometer_textview, R.id.fare_textview};
        String found = "";
        for (int id : ids) {
            TextView view = (TextView) info(a, id);
            // isShown() skips fields inside hidden groups. Every matching name is appended, so two
            // hinted fields would show up as two names.
            if (view.isShown() && hint.equals(String.valueOf(view.getHint()))) {
                found += " " + a.getResources().getResourceEntryName(id);
            }
        }
        return found.trim();
    }

    /** Taps the action bar's overflow button; the list of the popup it opens, or null with no button. */
    private static ListView openOverflow(TripActivity a) {
        Resources system = Resources.getSystem();
        // The overflow button has no app id, so it is found by the platform's content description
        // for it.
        String more = system.getString(system.getIdentifier("action_menu_overflow_description", "string", "android"));
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, more, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // No overflow button, or a hidden one, means the menu has no overflow items, and this
        // returns null.
        if (found.isEmpty() || !found.get(0).isShown()) {
            return null;
        }
        found.get(0).performClick();
        idle();
        // Clicking the button opens a ListPopupWindow, and the latest one shown is taken as the
        // overflow.
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue("no overflow popup", popup != null && popup.isShowing());
        return popup.getListView();
    }

    /** The item ids of the overflow popup's rows, in their order. */
    private static List<Integer> itemIds(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The popup's adapter items are the MenuItems themselves, so their ids give the row
            // order.
            ids.add(((MenuItem) list.getAdapter().getItem(i)).getItemId());
        }
        return ids;
    }

    /** The items that the action bar's overflow offers, in a fixed order, "" when it has none. */
    private static String menu(TripActivity a) {
        ListView list = openOverflow(a);
        if (list == null) {
            return "";
        }
        List<Integer> ids = itemIds(list);
        ShadowListPopupWindow.getLatestListPopupWindow().dismiss();
        // The names are joined in a fixed order (next, home, cancel), whatever order the popup
        // shows them in.
        String shown = (ids.contains(R.id.action_next_trip) ? " next" : "")
                + (ids.contains(R.id.action_go_home) ? " home" : "")
                + (ids.contains(R.id.action_cancel_trip) ? " cancel" : "");
        return shown.trim();
    }

    /** Taps the overflow button, then the popup's row of that item. */
    private static void tapMenu(TripActivity a, int itemId) {
        ListView list = openOverflow(a);
        assertNotNull("no overflow button", list);
        // Looks up the popup row that shows the item, then clicks that row as a tap would.
        int row = itemIds(list).indexOf(itemId);
        assertTrue("not in the overflow: " + a.getResources().getResourceEntryName(itemId), row >= 0);
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
    }

    private Map<String, Object> trip(Uri period, int number) {
        // Trips are found by period and trip number, which together pick one row.
        return row(TRIPS, "period_id=? AND trip_number=?",
                String.valueOf(ContentUris.parseId(period)), String.valueOf(number));
    }

    private Map<String, Object> basic(Map<String, Object> trip) {
        // The trip row's _id is the trip_id that links its basic_trip_info row.
        return row(BASIC, "trip_id=?", String.valueOf(trip.get("_id")));
    }

    /** Column, expected value, column, expected value... (Long, Double or null). */
    private static void has(Map<String, Object> row, Object... columnsAndValues) {
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // The column name is the failure message. Values must match in type as well, so 1 and
            // 1L differ.
            assertEquals((String) columnsAndValues[i], columnsAndValues[i + 1], row.get(columnsAndValues[i]));
        }
    }

    /** The basic_trip_info row holds the trip's odometer and time of that stage, and they are set. */
    private void sameStage(Map<String, Object> trip, String tripStage, String basicStage) {
        // A stage that was never recorded would make the mirror check trivially pass with nulls.
        assertNotNull(tripStage, trip.get(tripStage + "_time"));
        has(basic(trip), basicStage + "_odo", trip.get(tripStage + "_odometer"),
                basicStage + "_time", trip.get(tripStage + "_time"));
    }

    /** The only row matching, as Long, Double, String or null values. */
    private Map<String, Object> row(Uri uri, String selection, String... args) {
        Map<String, Object> values = new HashMap<>();
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            // Exactly one row must match, or the test fails here before any value is read.
            assertEquals("rows for " + uri + " " + selection, 1, c.getCount());
            c.moveToFirst();
            for (int i = 0; i < c.getColumnCount(); i++) {
                int type = c.getType(i);
                // Each value is read in the cursor's own type, so has() can tell integers, floats
                // and nulls apart.
                values.put(c.getColumnName(i), type == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i)
                        : type == Cursor.FIELD_TYPE_FLOAT ? (Object) c.getDouble(i)
                        : type == Cursor.FIELD_TYPE_NULL ? null : c.getString(i));
            }
        }
        return values;
    }

    private static void assertStamped(TripActivity a, int timeId, int dateId, Object time) {
        assertNotNull(time);
        // The patterns and default locale are expected to match how the info tab shows times and
        // dates.
        assertEquals(format("H:mm", (Long) time), infoText(a, timeId));
        assertEquals(format("d MMM", (Long) time), infoText(a, dateId));
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Currency strings follow the default locale, so the tests compare against the same formatter.
     */
    private static String money(double amount) { return NumberFormat.getCurrencyInstance().format(amount); }
}
