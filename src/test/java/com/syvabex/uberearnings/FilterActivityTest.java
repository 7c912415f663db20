/*
 * Exercises FilterActivity under Robolectric through the shared preferences file it writes,
 * "filter_prefs". Each test stores the premium flag in "last_values", builds the activity and
 * flushes the main looper. It then taps, types or picks values and checks the stored keys, the
 * dialogs it opens and the text it shows. presetEveryRow fills every row first so that the clear,
 * clear-all and reopen tests start from stored values. The free-user and no-network tests show
 * which rows stay locked and that locked taps open the purchase dialog.
 */
package com.syvabex.uberearnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Every test runs against a fresh Robolectric application, so preferences written in one test do
 * not carry over to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    // Filter rows in lock-index order; view ids and preference keys are "filter_" + row + suffix.
    private static final String[] ROWS = {"recent", "day", "week", "initial_time", "final_time", "earnings",
            "distance", "duration", "trips", "average_dist", "average_hour", "average_trip"};
    /**
     * Bound suffixes for range rows; rows 0 (recent) and 2 (week) store a single key without a
     * suffix.
     */
    private static final String[] ENDS = {"_from", "_to"};

    /** Robolectric starts manifest providers only on first use; the platform starts this one at launch. */
    @Before
    public void startFirebaseInitProvider() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.syvabex.uberearnings.firebaseinitprovider");
    }

    /**
     * Mode 0 is the private mode.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("filter_prefs", 0);
    }

    /**
     * Looks up view ids by name at runtime, so the loops can build names such as
     * "filter_earnings_from" from ROWS and ENDS.
     */
    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.syvabex.uberearnings");
    }

    /**
     * The premium flag is committed before the activity is built, so it is in place when the
     * activity sets up its rows.
     */
    private static FilterActivity open(boolean premium) {
        RuntimeEnvironment.getApplication().getSharedPreferences("last_values", 0).edit()
                .putBoolean("is_premium", premium).commit();
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class).setup().get();
        // Runs the tasks posted to the main looper, so the views and dialogs are settled before
        // any assertion.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * The field must take focus before its text changes; a locked, unfocusable field fails here.
     */
    private static void type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        assertTrue(field.requestFocus());
        field.setText(text);
    }

    private static void press(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The key is asserted present first, so the -58347 default is never formatted. Stored millis
     * are formatted in the US locale, so the pattern output does not depend on the device locale.
     */
    private static String saved(String key, String pattern) {
        assertTrue(key, prefs().contains(key));
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(prefs().getLong(key, -58347L)));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A dialog different from the one before the tap proves that the tap opened a new one; its
     * title must be the blocked-feature text.
     */
    private static void assertPurchaseDialogOnTap(Activity a, String name) {
        Dialog before = ShadowDialog.getLatestDialog();
        click(a, id(name));
        assertNotSame(name, before, ShadowDialog.getLatestDialog());
        assertEquals(a.getString(R.string.filter_dialog_feature_blocked),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * recent is set to option 3 and week to "26". Rows 1, 3 and 4 get the same 9:05 instant, and
     * rows 5 to 11 take floats in pairs: row 7 (duration) reads values[4] and values[5], so 2.25
     * and 0.25.
     */
    private static void presetEveryRow() {
        Calendar day = Calendar.getInstance();
        day.set(2023, Calendar.JULY, 10, 9, 5);
        SharedPreferences.Editor e = prefs().edit().putInt("filter_recent", 3).putString("filter_week", "26");
        float[] values = {10.5f, 20f, 12.5f, 30f, 2.25f, 0.25f, 1f, 3f, 1f, 2f, 15f, 25f, 5f, 9f};
        for (int row = 1; row < ROWS.length; row++) {
            // The condition row != 2 skips week, whose single string key was set above.
            for (int end = 0; row != 2 && end < 2; end++) {
                if (row < 5) {
                    e.putLong("filter_" + ROWS[row] + ENDS[end], day.getTimeInMillis());
                } else {
                    e.putFloat("filter_" + ROWS[row] + ENDS[end], values[2 * (row - 5) + end]);
                }
            }
        }
        e.commit();
    }

    @Test
    public void freeUserSavesUnlockedFiltersAndScreenReturnsOk() {
        FilterActivity a = open(false);

        click(a, R.id.filter_recent_week);
        type(a, R.id.filter_earnings_from, "25");

        // Option 1 in the recent list is the week.
        assertEquals(1, prefs().getInt("filter_recent", -1));
        assertEquals(25f, prefs().getFloat("filter_earnings_from", -1f), 0f);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void recentOptionsSaveZeroToFiveAndTappingTheSelectedOneDeselects() {
        FilterActivity a = open(true);
        String[] options = {"today", "week", "month", "7_days", "15_days", "30_days"};
        for (int i = 0; i < options.length; i++) {
            click(a, id("filter_recent_" + options[i]));
            assertEquals(i, prefs().getInt("filter_recent", -1));
        }
        click(a, R.id.filter_recent_30_days);
        assertEquals(-58347, prefs().getInt("filter_recent", -58347));
        click(a, R.id.filter_recent_30_days);
        assertEquals(5, prefs().getInt("filter_recent", -1));
    }

    @Test
    public void pickersSaveDayAndTimesAndOpenOnTheOtherBound() {
        FilterActivity a = open(true);
        click(a, R.id.filter_day_from);
        DatePickerDialog from = (DatePickerDialog) ShadowDialog.getLatestDialog();
        from.updateDate(2023, Calendar.JULY, 10);
        press(from);
        assertEquals("2023-07-10", saved("filter_day_from", "yyyy-MM-dd"));
        click(a, R.id.filter_day_to);
        DatePickerDialog to = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The "to" picker opens on the "from" date: 2023 and day 10 give 202310.
        assertEquals(2023 * 100 + 10, to.getDatePicker().getYear() * 100 + to.getDatePicker().getDayOfMonth());
        to.updateDate(2023, Calendar.JULY, 12);
        press(to);
        assertEquals("2023-07-12", saved("filter_day_to", "yyyy-MM-dd"));

        // Covers rows 3 and 4; their "from" times are 9:05 and 10:05, and their "to" times 17:45
        // and 17:46.
        for (int row = 0; row < 2; row++) {
            String name = "filter_" + ROWS[3 + row];
            click(a, id(name + "_from"));
            TimePickerDialog start = (TimePickerDialog) ShadowDialog.getLatestDialog();
            start.updateTime(9 + row, 5);
            press(start);
            assertEquals((9 + row) + ":05", saved(name + "_from", "H:mm"));
            click(a, id(name + "_to"));
            TimePickerDialog end = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // The "to" picker opens on the "from" time, compared as minutes since midnight: 9:05
            // gives 545.
            assertEquals((9 + row) * 60 + 5, shadowOf(end).getHourOfDay() * 60 + shadowOf(end).getMinute());
            end.updateTime(17, 45 + row);
            press(end);
            assertEquals("17:4" + (5 + row), saved(name + "_to", "H:mm"));
        }
    }

    @Test
    public void weekDayTapsToggleCalendarDigitsAndKeepAnEmptySelection() {
        FilterActivity a = open(true);
        String[] taps = {"mon", "fri", "sun", "mon", "fri", "sun", "sat"};
        // Each weekday is stored as its Calendar digit (Sunday 1 to Saturday 7) in tap order. A
        // second tap removes only that digit, and after all are removed the key keeps an empty
        // string instead of being deleted.
        String[] saved = {"2", "26", "261", "61", "1", "", "7"};
        for (int i = 0; i < taps.length; i++) {
            click(a, id("filter_week_" + taps[i]));
            assertEquals(saved[i], prefs().getString("filter_week", null));
        }
    }

    @Test
    public void numericFieldsSaveTypedFloatsAndUnparsableTextKeepsTheLastValue() {
        FilterActivity a = open(true);
        for (int row = 5; row < ROWS.length; row++) {
            for (String end : ENDS) {
                // Each field gets a distinct value: row 5 types "55.5" into "_from" (5 letters)
                // and "53.5" into "_to" (3 letters).
                type(a, id("filter_" + ROWS[row] + end), (row * 10 + end.length()) + ".5");
            }
        }
        for (int row = 5; row < ROWS.length; row++) {
            for (String end : ENDS) {
                String key = "filter_" + ROWS[row] + end;
                assertEquals(key, row * 10 + end.length() + .5f, prefs().getFloat(key, -1f), 0f);
            }
        }

        // Empty text deletes the key. Text that cannot be parsed, such as ".", leaves the last
        // parsed value, 12.
        type(a, R.id.filter_earnings_from, "");
        assertFalse(prefs().contains("filter_earnings_from"));
        type(a, R.id.filter_earnings_from, "12");
        type(a, R.id.filter_earnings_from, ".");
        assertEquals(12f, prefs().getFloat("filter_earnings_from", -1f), 0f);
        // The field keeps the typed "." after it loses focus.
        assertTrue(a.findViewById(R.id.filter_earnings_to).requestFocus());
        assertEquals(".", text(a, R.id.filter_earnings_from));
    }

    @Test
    public void eachClearButtonRemovesOnlyItsOwnRowKeys() {
        // Rows are cleared in order, so after clearing row r only the keys of rows after r remain.
        presetEveryRow();
        FilterActivity a = open(true);
        for (int row = 0; row < ROWS.length; row++) {
            int clear = id("filter_" + ROWS[row] + "_clear");
            assertEquals(View.VISIBLE, a.findViewById(clear).getVisibility());
            click(a, clear);
            for (int other = 0; other < ROWS.length; other++) {
                String name = "filter_" + ROWS[other];
                // Rows 0 and 2 have one key each; the other rows have a from key and a to key.
                for (String k : other == 0 || other == 2 ? new String[]{name} : new String[]{name + "_from", name + "_to"}) {
                    assertEquals("after clearing " + ROWS[row] + ": " + k, other > row, prefs().contains(k));
                }
            }
        }
    }

    @Test
    public void clearAllMenuRemovesEveryFilterAndFinishes() {
        presetEveryRow();
        FilterActivity a = open(true);

        shadowOf(a).clickMenuItem(R.id.action_clear_all);

        // Clear all removes every key, not just the filter rows, and then closes the screen.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(a.isFinishing());
    }

    @Test
    public void freeUserHasOnlyRemoteConfigRowsUnlockedAndLockedTapsOfferPurchase() {
        // The loop starts at row 1 and skips row 5, the earnings row, which stays open to free
        // users.
        FilterActivity a = open(false);
        for (int row = 1; row < ROWS.length; row++) {
            if (row != 5) {
                // Row 2 is tapped on its Monday toggle, and the other rows alternate bounds: row 1
                // taps "_to" and row 4 taps "_from".
                String name = "filter_" + ROWS[row] + (row == 2 ? "_mon" : ENDS[row % 2]);
                assertPurchaseDialogOnTap(a, name);
                // Numeric rows (above 5) must be unfocusable; for the earlier rows the expression
                // is false and the check always holds.
                assertFalse(name, row > 5 && a.findViewById(id(name)).isFocusable());
            }
        }
        // None of the locked taps stored anything.
        assertTrue(prefs().getAll().isEmpty());

        // Accepting the latest purchase dialog opens MainActivity with the filter_purchase extra
        // set.
        press(ShadowAlertDialog.getLatestAlertDialog());
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("filter_purchase", false));
    }

    @Test
    public void withoutNetworkConnectionDialogShowsAndEveryRowStaysLocked() {
        // The active network is cleared before setup, so the activity starts without a connection.
        ActivityController<FilterActivity> controller = Robolectric.buildActivity(FilterActivity.class);
        shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        FilterActivity a = controller.setup().get();
        idle();
        assertEquals(a.getString(R.string.filter_dialog_no_internet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Without a connection even the rows that are open to free users are locked.
        assertPurchaseDialogOnTap(a, "filter_recent_today");
        assertPurchaseDialogOnTap(a, "filter_earnings_from");
        assertFalse(a.findViewById(R.id.filter_earnings_from).isFocusable());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void reopeningShowsSavedValuesOnUnlockedRowsOnly() {
        presetEveryRow();
        FilterActivity free = open(false);
        assertEquals(free.getColor(R.color.secondaryColorAccent),
                ((ColorDrawable) free.findViewById(R.id.filter_recent_7_days).getBackground()).getColor());
        assertEquals(NumberFormat.getCurrencyInstance().format(10.5f), text(free, R.id.filter_earnings_from));
        for (int id : new int[]{R.id.filter_day_from, R.id.filter_initial_time_to, R.id.filter_distance_from}) {
            assertEquals("", text(free, id));
        }
        assertEquals(View.GONE, free.findViewById(R.id.filter_day_clear).getVisibility());
        int dimmed = free.getColor(R.color.secondaryTextColor);
        // A free user's weekday toggles are not dimmed, even though "26" was stored.
        assertTrue(((TextView) free.findViewById(R.id.filter_week_tue)).getCurrentTextColor() != dimmed);

        FilterActivity premium = open(true);
        assertEquals("10 Jul 2023", text(premium, R.id.filter_day_from));
        assertEquals("9:05", text(premium, R.id.filter_initial_time_to));
        // For a premium user, week "26" holds Monday and Friday, so Tuesday is dimmed and Monday
        // is not.
        assertEquals(dimmed, ((TextView) premium.findViewById(R.id.filter_week_tue)).getCurrentTextColor());
        assertTrue(((TextView) premium.findViewById(R.id.filter_week_mon)).getCurrentTextColor() != dimmed);
        assertEquals("12.5 km", text(premium, R.id.filter_distance_from));
        // Trip counts switch between singular and plural; the stored durations 2.25 and 0.25 show
        // as hours and minutes.
        assertEquals("1 trip", text(premium, R.id.filter_trips_from));
        assertEquals("3 trips", text(premium, R.id.filter_trips_to));
        assertEquals("15min", text(premium, R.id.filter_duration_to));
        assertEquals("2h 15min", text(premium, R.id.filter_duration_from));
    }
}
