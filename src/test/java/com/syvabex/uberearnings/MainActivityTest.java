/*
 * Tests MainActivity's period list, header totals, menus, filtering, billing dialogs and ads
 * against the app's content provider under Robolectric. Periods are seeded with TestData.period,
 * and waitFor polls until the list has reloaded before any assertion. Filter state is set through
 * the "filter_prefs" preferences that FilterActivity writes, and the filter result is delivered
 * with receiveResult. The tests also check the preferences the activity writes, such as
 * value_to_view and is_premium, and the activities it starts.
 */
package com.syvabex.uberearnings;

import static com.syvabex.uberearnings.TestData.DAY;
import static com.syvabex.uberearnings.TestData.HOUR;
import static com.syvabex.uberearnings.TestData.period;
import static com.syvabex.uberearnings.TestData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvabex.uberearnings.data.TripContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A fixed base time, so period times and the gaps between them are the same on every run.
     */
    private static final long T0 = 1700000000000L;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static ListView list(MainActivity a) {
        return a.findViewById(R.id.period_list);
    }

    /** Period rows shown, the header left out. */
    private static int rows(MainActivity a) {
        // Position 0 is the header, so one is subtracted.
        return list(a).getAdapter().getCount() - 1;
    }

    private static View header(MainActivity a) {
        return list(a).getAdapter().getView(0, null, list(a));
    }

    private static TextView rowValue(MainActivity a, int position) {
        return list(a).getAdapter().getView(position, null, list(a)).findViewById(R.id.period_value_textview);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String money(double value) {
        return NumberFormat.getCurrencyInstance().format(value);
    }

    /**
     * Assumes the query returns a cursor; try-with-resources closes it.
     */
    private int count(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void listShowsEmptyViewThenPeriodsNewestFirstWithInProgressHint() throws Exception {
        MainActivity a = start(null);
        waitFor(() -> list(a).getEmptyView() != null);
        View empty = a.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_view_help_button).getVisibility());

        // Inserted out of time order: middle, newest (in progress), oldest.
        long middle = ContentUris.parseId(period(resolver, T0 + DAY, T0 + DAY + HOUR, 0, 10, 20, 20, 2));
        // The in-progress period has an end time of 0.
        long newest = ContentUris.parseId(period(resolver, T0 + 2 * DAY, 0, 10, 0, 0, 0, 0));
        long oldest = ContentUris.parseId(period(resolver, T0, T0 + HOUR, 0, 10, 20, 20, 2));
        waitFor(() -> rows(a) == 3);
        ListView list = list(a);
        // Rows are sorted by time, newest first, not in insertion order.
        assertEquals(newest, list.getItemIdAtPosition(1));
        assertEquals(middle, list.getItemIdAtPosition(2));
        assertEquals(oldest, list.getItemIdAtPosition(3));
        TextView inProgress = rowValue(a, 1);
        assertEquals("", inProgress.getText().toString());
        // A period still in progress has an empty value and shows the in-progress text as a hint.
        assertEquals(a.getString(R.string.list_item_in_progress), inProgress.getHint().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("empty view must go once periods exist", View.GONE, empty.getVisibility());
    }

    @Test
    public void headerTotalsAndRatiosCoverFinishedPeriodsOnly() throws Exception {
        // The third period has no end time, so it is left out. The two finished ones add up to 60
        // + 90 = 150, 50 + 30 = 80 km, 2h + 2h 30min = 4h 30min and 4 + 6 = 10 trips.
        period(resolver, T0, T0 + 2 * HOUR, 100, 150, 60, 30, 4);
        period(resolver, T0 + DAY, T0 + DAY + 150 * 60000L, 200, 230, 90, 36, 6);
        period(resolver, T0 + 2 * DAY, 0, 500, 0, 1000, 0, 9);
        MainActivity a = start(null);
        waitFor(() -> rows(a) == 3);
        View h = header(a);
        assertEquals(money(150), text(h, R.id.total_earnings_textview));
        assertEquals("80 km", text(h, R.id.total_distance_textview));
        assertEquals("4h 30min", text(h, R.id.total_time_textview));
        assertEquals("10", text(h, R.id.total_trips_textview));
        // The ratios follow from those totals: 150 / 80 per km, 150 / 4.5 per hour and 150 / 10 =
        // 15 per trip.
        assertEquals(money(150 / 80.0), text(h, R.id.earning_per_dist_textview));
        assertEquals(money(150 / 4.5), text(h, R.id.earning_per_hour_textview));
        assertEquals(money(15), text(h, R.id.earning_per_trip_textview));
    }

    @Test
    public void tappingEachHeaderTileShowsItsFigureInRowsAndLastChoiceSurvivesRestart() throws Exception {
        period(resolver, T0, T0 + 150 * 60000L, 200, 230, 90, 36, 6);
        MainActivity a = start(null);
        waitFor(() -> rows(a) == 1);
        int[] tiles = {R.id.top_info_earnings, R.id.top_info_distance, R.id.top_info_duration,
                R.id.top_info_trips, R.id.top_info_earnings_per_dist, R.id.top_info_earnings_per_hour,
                R.id.top_info_earnings_per_trip};
        // For the one period: 90, 30 km, 2h 30min, 6 trips, 90 / 30 = 3 per km, 90 / 2.5 = 36 per
        // hour and 90 / 6 = 15 per trip.
        String[] shown = {money(90), "30 km", "2h 30min", "6 " + a.getString(R.string.unit_trips),
                a.getString(R.string.list_item_earning_per_dist, money(3), "km"),
                a.getString(R.string.list_item_earning_per_hour, money(36)),
                a.getString(R.string.list_item_earning_per_trip, money(15))};
        for (int i = 0; i < tiles.length; i++) {
            header(a).findViewById(tiles[i]).performClick();
            assertEquals(shown[i], rowValue(a, 1).getText().toString());
        }
        // The last tile tapped, index 6, is stored, and a new activity shows that figure again.
        assertEquals(6, a.getSharedPreferences("last_values", 0).getInt("value_to_view", -1));

        MainActivity again = start(null);
        waitFor(() -> rows(again) == 1);
        assertEquals(shown[6], rowValue(again, 1).getText().toString());
    }

    @Test
    public void menuAddStartsNewPeriod() {
        MainActivity a = start(null);
        shadowOf(a).clickMenuItem(R.id.action_add);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PeriodActivity.class.getName(), next.getComponent().getClassName());
        // No data URI means a new period rather than an existing one.
        assertNull(next.getData());
    }

    @Test
    public void tappingPeriodRowOpensThatPeriod() throws Exception {
        period(resolver, T0, T0 + HOUR, 0, 10, 20, 20, 2);
        long id = ContentUris.parseId(period(resolver, T0 + DAY, T0 + DAY + HOUR, 0, 10, 20, 20, 2));
        MainActivity a = start(null);
        waitFor(() -> rows(a) == 2);
        // Position 1 is the newest period, the one inserted second.
        shadowOf(list(a)).performItemClick(1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PeriodActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("content://com.syvabex.uberearnings/period/" + id, next.getData().toString());
    }

    @Test
    public void deleteAllConfirmedRemovesEveryPeriodAndTrip() throws Exception {
        long id = ContentUris.parseId(period(resolver, T0, T0 + HOUR, 0, 10, 20, 20, 1));
        // One trip row and one basic_trip_info row are seeded, so the delete can be seen to clear
        // all three tables.
        ContentValues trip = new ContentValues();
        trip.put("period_id", id);
        resolver.insert(TripContract.TripTableContract.contentUri, trip);
        ContentValues info = new ContentValues();
        info.put("trip_id", 1);
        info.put("period_id", id);
        resolver.insert(TripContract.BasicTripInfoContract.contentUri, info);
        MainActivity a = start(null);
        waitFor(() -> rows(a) == 1);

        shadowOf(a).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialog_title_delete_all), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until both the rows are gone and the empty view is attached.
        waitFor(() -> rows(a) == 0 && list(a).getEmptyView() != null);
        assertEquals(a.getString(R.string.main_toast_data_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(TripContract.PeriodContract.contentUri));
        assertEquals(0, count(TripContract.TripTableContract.contentUri));
        assertEquals(0, count(TripContract.BasicTripInfoContract.contentUri));
    }

    @Test
    public void filterFromMenuFiltersListAndHeaderButtonsReopenOrClearIt() throws Exception {
        // Midnight today, so that the "today" filter keeps the first period and drops the one from
        // five days before.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long today = midnight.getTimeInMillis();
        long todayId = ContentUris.parseId(period(resolver, today, today + HOUR, 0, 40, 80, 80, 5));
        period(resolver, today - 5 * DAY, today - 5 * DAY + HOUR, 0, 50, 60, 60, 4);
        MainActivity a = start(null);
        waitFor(() -> rows(a) == 2);
        ViewGroup buttons = header(a).findViewById(R.id.filter_buttons_group);
        assertEquals(View.GONE, buttons.getVisibility());

        shadowOf(a).clickMenuItem(R.id.action_filter);
        IntentForResult filter = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FilterActivity.class.getName(), filter.intent.getComponent().getClassName());
        assertEquals(0, filter.requestCode);
        SharedPreferences filterPrefs = a.getSharedPreferences("filter_prefs", 0);
        // Option 0 of filter_recent is today; it is stored before the result arrives, as
        // FilterActivity would store it.
        filterPrefs.edit().putInt("filter_recent", 0).commit();
        shadowOf(a).receiveResult(filter.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> rows(a) == 1);
        assertEquals(todayId, list(a).getItemIdAtPosition(1));
        assertEquals(View.VISIBLE, buttons.getVisibility());

        // The first header button reopens the filter with request code 0. The second clears all
        // filter keys, shows both periods again and hides the buttons.
        buttons.getChildAt(0).performClick();
        filter = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FilterActivity.class.getName(), filter.intent.getComponent().getClassName());
        assertEquals(0, filter.requestCode);

        buttons.getChildAt(1).performClick();
        waitFor(() -> rows(a) == 2);
        assertTrue(filterPrefs.getAll().isEmpty());
        assertEquals(View.GONE, buttons.getVisibility());
    }

    @Test
    public void totalsFollowFilterOnlyWithPartialFilteringOption() throws Exception {
        // An earnings floor of 70 keeps only the period that earned 80. By default the totals
        // still cover both periods, 80 + 60 = 140 and 5 + 4 = 9; with the partial option they drop
        // to 80 and 5.
        period(resolver, T0, T0 + HOUR, 0, 40, 80, 80, 5);
        period(resolver, T0 + DAY, T0 + DAY + HOUR, 0, 50, 60, 60, 4);
        RuntimeEnvironment.getApplication().getSharedPreferences("filter_prefs", 0).edit()
                .putFloat("filter_earnings_from", 70).commit();
        MainActivity all = start(null);
        waitFor(() -> rows(all) == 1);
        assertEquals(money(140), text(header(all), R.id.total_earnings_textview));
        assertEquals("9", text(header(all), R.id.total_trips_textview));

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        settings.edit().putString(all.getString(R.string.settings_filtering_option_key),
                all.getString(R.string.settings_filtering_option_partial_value)).commit();
        MainActivity partial = start(null);
        waitFor(() -> rows(partial) == 1);
        assertEquals(money(80), text(header(partial), R.id.total_earnings_textview));
        assertEquals("5", text(header(partial), R.id.total_trips_textview));
    }

    @Test
    public void billingStaysUnpaidAndUpgradeContinueEndsInPurchaseErrorDialog() throws Exception {
        MainActivity a = start(null);
        SharedPreferences last = a.getSharedPreferences("last_values", 0);
        // Waits for the activity to store its premium check; it stores false here.
        waitFor(() -> last.contains("is_premium"));
        assertFalse(last.getBoolean("is_premium", true));
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_upgrade).isVisible());

        shadowOf(a).clickMenuItem(R.id.action_upgrade);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialog_purchase_title), shadowOf(offer).getTitle().toString());
        assertEquals(a.getString(R.string.dialog_purchase_continue),
                offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the offer replaces it with an error dialog. Its message is the failure text
        // followed by a non-empty detail.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(a.getString(R.string.dialog_error_title), shadowOf(error).getTitle().toString());
        String prefix = a.getString(R.string.dialog_purchase_failure, "");
        String message = shadowOf(error).getMessage().toString();
        assertTrue(message, message.startsWith(prefix) && message.length() > prefix.length());
    }

    @Test
    public void startedForPurchaseShowsPurchaseDialog() throws Exception {
        // The same extra that FilterActivity sets for a locked tap makes the purchase dialog show
        // at launch.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("filter_purchase", true);
        MainActivity a = start(intent);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals(a.getString(R.string.dialog_purchase_title), shadowOf(offer).getTitle().toString());
    }

    @Test
    public void adsHiddenWhilePeriodsSpanUnderThreeDaysAndShownFromThreeDays() throws Exception {
        period(resolver, T0, T0 + HOUR, 0, 10, 20, 20, 2);
        // 259199999 ms is one millisecond less than three days (3 × 86,400,000 = 259,200,000), so
        // the periods span less than three days and the ad stays hidden.
        period(resolver, T0 + 259199999L, T0 + 259199999L + HOUR, 0, 10, 20, 20, 2);
        MainActivity a = start(null);
        waitFor(() -> rows(a) == 2);
        View ad = a.findViewById(R.id.adView);
        assertEquals(View.GONE, ad.getVisibility());

        // A newer period makes newest - oldest exactly three days: the trial is over, which the
        // ads follow from the next start, once billing has answered.
        period(resolver, T0 + 259200000L, T0 + 259200000L + HOUR, 0, 10, 20, 20, 2);
        waitFor(() -> rows(a) == 3);
        MainActivity next = start(null);
        // The ad view becomes visible and has a background.
        waitFor(() -> next.findViewById(R.id.adView).getVisibility() == View.VISIBLE);
        assertNotNull(next.findViewById(R.id.adView).getBackground());
    }

    @Test
    public void helpFromMenuAndEmptyViewOpensHelpPage() throws Exception {
        MainActivity a = start(null);
        waitFor(() -> list(a).getEmptyView() != null);
        // The help button in the empty view and the help menu item both open this URL with
        // ACTION_VIEW.
        Uri help = Uri.parse(a.getString(R.string.help_url));

        a.findViewById(R.id.empty_view_help_button).performClick();
        Intent fromButton = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fromButton.getAction());
        assertEquals(help, fromButton.getData());

        shadowOf(a).clickMenuItem(R.id.action_help);
        Intent fromMenu = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fromMenu.getAction());
        assertEquals(help, fromMenu.getData());
    }
}
