/*
 * Shows the main list of recorded work periods, newest first, with a header of totals and
 * averages, and manages the premium upgrade and the ads. onCreate reads settings, builds the
 * header and adapter, calls loadFilters and starts loader 0. onLoadFinished wraps each result in a
 * FilteredCursor, recomputes totals, per-period min/max rates and the trial flag, then hands the
 * filtered cursor to the adapter. Billing runs alongside: after setup succeeds it registers a
 * purchase receiver and queries inventory, and the result sets premium, which hides the upgrade
 * menu item and, together with trial, the ads. Returning from the filter screen with request code
 * 0 reloads the filters and restarts the loader.
 */
package com.syvabex.uberearnings;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.syvabex.uberearnings.billing.BillingHelper;
import com.syvabex.uberearnings.billing.BillingResult;
import com.syvabex.uberearnings.billing.Inventory;
import com.syvabex.uberearnings.billing.Purchase;
import com.syvabex.uberearnings.billing.PurchaseReceiver;
import com.syvabex.uberearnings.data.TripContract;
import com.syvabex.uberearnings.dialogs.FilteredCursor;

import java.text.NumberFormat;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, PurchaseReceiver.PurchaseUpdateListener {
    BillingHelper.InventoryListener inventoryListener;
    BillingHelper.PurchaseFinishedListener purchaseListener;
    /**
     * Header views the user can pick between, in this order. selectedValueIndex and the stored
     * "value_to_view" are indexes into this array, so reordering it changes which view a saved
     * index selects.
     */
    private final int[] topInfoIds = {R.id.top_info_earnings, R.id.top_info_distance, R.id.top_info_duration, R.id.top_info_trips, R.id.top_info_earnings_per_dist, R.id.top_info_earnings_per_hour, R.id.top_info_earnings_per_trip};
    /**
     * Filled in onLoadFinished: [0] earnings per distance, [1] earnings per hour, [2] earnings per
     * trip, [3] total earnings. Each rate is 0 when its divisor total is 0.
     */
    public float[] totals = new float[]{0, 0, 0, 0};
    /**
     * Per-period maximum of the same three rates as totals[0..2]. Recreated on every load and left
     * null when no finished period is counted.
     */
    public Float[] maxStats;
    public Float[] minStats;
    public String distanceUnit;
    /**
     * Index into topInfoIds of the highlighted header value. It is persisted as "value_to_view".
     */
    public int selectedValueIndex;
    boolean premium;
    /**
     * True while the newest and oldest recorded periods start less than three days apart. Cached
     * in lastValuesPrefs as "is_trial".
     */
    boolean trial;
    BillingHelper billingHelper;
    private PeriodCursorAdapter adapter;
    private SharedPreferences lastValuesPrefs;
    private SharedPreferences filterPrefs;
    private String filteringOption;
    private View headerView;
    private ViewGroup filterButtonsGroup;
    /**
     * -58347 is the "not set" sentinel that loadFilters uses as the default for every filter
     * preference.
     */
    private int filterRecent = -58347;
    private Pair<Long, Long> filterDayRange;
    private String filterWeek;
    private Pair<Long, Long> filterInitialTimeRange;
    private Pair<Long, Long> filterFinalTimeRange;
    private Pair<Float, Float> filterEarningsRange;
    private Pair<Float, Float> filterDistanceRange;
    private Pair<Float, Float> filterDurationRange;
    private Pair<Integer, Integer> filterTripsRange;
    private Pair<Float, Float> filterAverageDistRange;
    private Pair<Float, Float> filterAverageHourRange;
    private Pair<Float, Float> filterAverageTripRange;

    private PurchaseReceiver purchaseReceiver;
    /**
     * Set once a purchase flow is launched. A second startPurchase call while it is set rebuilds
     * the billing connection instead of launching again.
     */
    private boolean purchaseInProgress = false;

    /**
     * The listeners are built here because they reach into this instance: its prefs, its menu and
     * the premium flag.
     */
    public MainActivity() {
        premium = false;
        inventoryListener = new BillingHelper.InventoryListener() {
            // Called when the inventory query finishes
            @Override
            public void onInventoryFinished(BillingResult result, Inventory inventory) {
                // A null billingHelper means onDestroy has already disposed it, so late callbacks
                // do nothing.
                if (billingHelper == null || result.isFailure()) {
                    return;
                }

                // Look up the premium purchase
                final Purchase premiumPurchase = inventory.getPurchase("premium");
                premium = (premiumPurchase != null && isPurchaseValid(premiumPurchase));
                // Cached under "is_premium" in the same prefs file as the other last-known values.
                lastValuesPrefs.edit().putBoolean("is_premium", premium).apply();
                // Makes onCreateOptionsMenu run again so the upgrade item matches the new premium
                // value.
                invalidateOptionsMenu();
                updateAds();


                // Reached after startPurchase's retry path rebuilt billing. If inventory still
                // shows no premium, the flag is cleared so the following startPurchase call
                // launches the flow rather than restarting billing again.
                if (!premium && purchaseInProgress) {
                    purchaseInProgress = false;
                    startPurchase();
                }
            }
        };

        purchaseListener = new BillingHelper.PurchaseFinishedListener() {
            // Callback for when a purchase is finished
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                if (billingHelper == null) {
                    return;
                }

                // Checked in this order: a failed result, then a signature mismatch. Only then is
                // the SKU examined.
                if (result.isFailure()) {
                    showError(getString(R.string.dialog_purchase_failure, result));
                } else if (!isPurchaseValid(purchase)) {
                    showError(getString(R.string.dialog_error_authenticity));
                } else if (purchase.getSku().equals("premium")) {
                    showMessage(getString(R.string.dialog_premium_title), getString(R.string.dialog_premium_message));

                    // give user access to premium content and update the UI
                    premium = true;
                    invalidateOptionsMenu();
                    updateAds();
                }
            }
        };
    }

    /**
     * Splits minutes into whole hours and the remainder, formatted with no decimals. Examples: 135
     * gives "2h 15min", 120 gives "2h" because the zero remainder is dropped, 45 gives "45min",
     * and 0 gives "0min".
     */
    private String formatDuration(float minutes) {
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(0);
        String formatted = "";
        // The cast applies before the division, so 135.9 minutes gives (int)135.9 / 60 = 2 hours.
        int hour = (int) minutes / 60;
        if (hour > 0) {
            formatted = formatter.format(hour) + "h";
        }
        float mod = minutes - hour * 60;
        if (mod != 0 || hour == 0) {
            if (hour != 0) {
                formatted += " ";
            }
            formatted += formatter.format(mod) + "min";
        }
        return formatted;
    }

    /**
     * Returns keyStart with its first '1' replaced by 'I', joined to keyEnd with every 'b'
     * replaced by 'L'.
     */
    private String transformKey(String keyStart, String keyEnd) {
        return keyStart.replaceFirst("1", "I") + keyEnd.replaceAll("b", "L");
    }

    /**
     * Creates the billing helper and starts its asynchronous setup. Everything after setup
     * (receiver registration, the purchase dialog or the inventory query) happens in the callback.
     */
    private void setupBilling() {
        String k = "toHCQr475nB0wQRE" + "+29sDXto5QKfwMk8iuhnz3fmUAazD9r6E2lnvRiCb" + "LlxJcu1EwPFqqY8mKeyYVMhv0J1ezmH27OblFU7HXu5ag" + "BLQ2Qlu7N1vsINDw2BoGjJA2rtm1NiLZ979KVJuwIDAQAB";
        billingHelper = new BillingHelper(this, transformKey(getString(R.string.app_public_key), k));

        // Debug logging stays off.
        billingHelper.enableDebugLogging(false);

        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // Have we been disposed of in the meantime? If so, quit.
                if (!result.isSuccess() || billingHelper == null) {
                    return;
                }

                // Register for broadcast messages about updated purchases.
                purchaseReceiver = new PurchaseReceiver(MainActivity.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(purchaseReceiver, broadcastFilter);

                // An intent carrying "filter_purchase" goes straight to the purchase dialog and
                // skips the inventory query, so premium stays at its current value until a
                // purchase or broadcast updates it.
                if (getIntent().getBooleanExtra("filter_purchase", false)) {
                    updateAds();
                    showPurchaseDialog();
                } else {
                    try {
                        billingHelper.queryInventoryAsync(inventoryListener);
                    } catch (BillingHelper.BillingException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Posts the change to the UI thread. When premium or trial is set the ad view is hidden and
     * disabled; otherwise it is shown and a new ad request is loaded on every call.
     */
    private void updateAds() {
        final AdView adView = (AdView) findViewById(R.id.adView);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (premium || trial) {
                    adView.setVisibility(View.GONE);
                    if (adView.isEnabled()) {
                        adView.setEnabled(false);
                    }
                } else {
                    adView.setVisibility(View.VISIBLE);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            }
        });
    }

    /**
     * Asks for confirmation before starting the purchase. Cancel only dismisses the dialog.
     */
    private void showPurchaseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_purchase_title);
        builder.setMessage(R.string.dialog_purchase_message);
        builder.setPositiveButton(R.string.dialog_purchase_continue,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startPurchase();
                    }
                });
        builder.setNegativeButton(R.string.dialog_purchase_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        builder.create().show();
    }

    /**
     * On the first call it launches the "premium" purchase with request code 10001 and sets
     * purchaseInProgress. On a call while that flag is set, it ends the connection and reruns
     * setupBilling; that setup's inventory query then clears the flag and calls back here to
     * relaunch.
     */
    private void startPurchase() {
        String k = "toHCQr475nB0wQRE+29sDXto5QKfwMk8iuhnz3fmUAazD9r6E2lnvRiCb";
        k += "LlxJcu1EwPFqqY8mKeyYVMhv0J1ezmH27OblFU7HXu5ag";
        k += "BLQ2Qlu7N1vsINDw2BoGjJA2rtm1NiLZ979KVJuwIDAQAB";
        k = k.replaceFirst("b", "L");
        if (!purchaseInProgress) {
            try {
                billingHelper.launchPurchaseFlow(this, "premium", 10001, purchaseListener, k);
                purchaseInProgress = true;
            } catch (BillingHelper.BillingException e) {
                showError(getString(R.string.purchase_error_message));
            }
        } else if (billingHelper != null) {
            try {
                billingHelper.endConnection();
                billingHelper = null;
            } catch (BillingHelper.BillingException e) {
                e.printStackTrace();
            }
            setupBilling();
        }
    }

    /**
     * Reads every filter from filterPrefs, using -58347 as the default. A range becomes null only
     * when both of its ends are the sentinel; if just one end is stored, the other end keeps
     * -58347 as its bound. The results feed the FilteredCursor in onLoadFinished.
     */
    private void loadFilters() {
        // Set up the filters
        if (filterPrefs.getAll().size() == 0) {
            filterButtonsGroup.setVisibility(View.GONE);
        } else {
            filterButtonsGroup.setVisibility(View.VISIBLE);
        }

        // Unlike the ranges, filterRecent and filterWeek are passed through as read: the sentinel
        // int and a null string respectively.
        filterRecent = filterPrefs.getInt("filter_recent", -58347);

        long fromDay = filterPrefs.getLong("filter_day_from", -58347);
        long toDay = filterPrefs.getLong("filter_day_to", -58347);
        if (fromDay == -58347 && toDay == -58347) {
            filterDayRange = null;
        } else {
            filterDayRange = new Pair<>(fromDay, toDay);
        }

        filterWeek = filterPrefs.getString("filter_week", null);

        long fromInitialTime = filterPrefs.getLong("filter_initial_time_from", -58347);
        long toInitialTime = filterPrefs.getLong("filter_initial_time_to", -58347);
        if (fromInitialTime == -58347 && toInitialTime == -58347) {
            filterInitialTimeRange = null;
        } else {
            filterInitialTimeRange = new Pair<>(fromInitialTime, toInitialTime);
        }

        long fromFinalTime = filterPrefs.getLong("filter_final_time_from", -58347);
        long toFinalTime = filterPrefs.getLong("filter_final_time_to", -58347);
        if (fromFinalTime == -58347 && toFinalTime == -58347) {
            filterFinalTimeRange = null;
        } else {
            filterFinalTimeRange = new Pair<>(fromFinalTime, toFinalTime);
        }


        float fromEarnings = filterPrefs.getFloat("filter_earnings_from", -58347);
        float toEarnings = filterPrefs.getFloat("filter_earnings_to", -58347);
        if (fromEarnings == -58347 && toEarnings == -58347) {
            filterEarningsRange = null;
        } else {
            filterEarningsRange = new Pair<>(fromEarnings, toEarnings);
        }


        float fromDistance = filterPrefs.getFloat("filter_distance_from", -58347);
        float toDistance = filterPrefs.getFloat("filter_distance_to", -58347);
        if (fromDistance == -58347 && toDistance == -58347) {
            filterDistanceRange = null;
        } else {
            filterDistanceRange = new Pair<>(fromDistance, toDistance);
        }

        float fromDuration = filterPrefs.getFloat("filter_duration_from", -58347);
        float toDuration = filterPrefs.getFloat("filter_duration_to", -58347);
        if (fromDuration == -58347 && toDuration == -58347) {
            filterDurationRange = null;
        } else {
            filterDurationRange = new Pair<>(fromDuration, toDuration);
        }

        // Trip bounds are stored as floats and truncated to int. -58347 is a whole number, so the
        // sentinel still matches after the cast.
        int fromTrips = (int) filterPrefs.getFloat("filter_trips_from", -58347);
        int toTrips = (int) filterPrefs.getFloat("filter_trips_to", -58347);
        if (fromTrips == -58347 && toTrips == -58347) {
            filterTripsRange = null;
        } else {
            filterTripsRange = new Pair<>(fromTrips, toTrips);
        }

        float fromAverageDist = filterPrefs.getFloat("filter_average_dist_from", -58347);
        float toAverageDist = filterPrefs.getFloat("filter_average_dist_to", -58347);
        if (fromAverageDist == -58347 && toAverageDist == -58347) {
            filterAverageDistRange = null;
        } else {
            filterAverageDistRange = new Pair<>(fromAverageDist, toAverageDist);
        }

        float fromAverageHour = filterPrefs.getFloat("filter_average_hour_from", -58347);
        float toAverageHour = filterPrefs.getFloat("filter_average_hour_to", -58347);
        if (fromAverageHour == -58347 && toAverageHour == -58347) {
            filterAverageHourRange = null;
        } else {
            filterAverageHourRange = new Pair<>(fromAverageHour, toAverageHour);
        }

        float fromAverageTrip = filterPrefs.getFloat("filter_average_trip_from", -58347);
        float toAverageTrip = filterPrefs.getFloat("filter_average_trip_to", -58347);
        if (fromAverageTrip == -58347 && toAverageTrip == -58347) {
            filterAverageTripRange = null;
        } else {
            filterAverageTripRange = new Pair<>(fromAverageTrip, toAverageTrip);
        }
    }

    private void confirmDeleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_delete_all);
        builder.setMessage(R.string.dialog_message_cannot_undone);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteAllData();
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        builder.create().show();
    }

    /**
     * delete returns the number of rows removed. Zero is reported as an error, so deleting when no
     * periods exist shows the error toast.
     */
    private void deleteAllData() {
        if (getContentResolver().delete(TripContract.PeriodContract.contentUri, null, null) == 0) {
            Toast.makeText(this, R.string.main_toast_error_deleting_data, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.main_toast_data_deleted, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only loader id 0 is defined; any other id returns null. Sorting newest-first matters to
     * onLoadFinished, which reads the first row as the newest period.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case 0:
                loader = new CursorLoader(this, TripContract.PeriodContract.contentUri, null, null, null, "period_initial_time DESC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Rebuilds everything derived from a fresh result. The list always gets the filtered cursor,
     * but the header statistics use the filtered rows only when the filtering setting equals the
     * "partial" value; otherwise they cover all rows.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            Cursor newCursor = new FilteredCursor(data, filterRecent, filterDayRange, filterWeek, filterInitialTimeRange, filterFinalTimeRange, filterEarningsRange, filterDistanceRange, filterDurationRange, filterTripsRange, filterAverageDistRange, filterAverageHourRange, filterAverageTripRange);
            Cursor statsCursor = data;
            if (filteringOption.equals(getString(R.string.settings_filtering_option_partial_value))) {
                statsCursor = newCursor;
            }

            // Column indexes are looked up on statsCursor but are also used to read from data
            // below.
            int inProgressColumnIndex = statsCursor.getColumnIndex("period_in_progress");
            int initialTimeColumnIndex = statsCursor.getColumnIndex("period_initial_time");
            int finalTimeColumnIndex = statsCursor.getColumnIndex("period_final_time");
            int initialOdoColumnIndex = statsCursor.getColumnIndex("period_initial_odo");
            int finalOdoColumnIndex = statsCursor.getColumnIndex("period_final_odo");
            int earningsColumnIndex = statsCursor.getColumnIndex("period_earnings");
            int earningsPerHourColumnIndex = statsCursor.getColumnIndex("period_earning_per_hour");
            int numberOfTripsColumnIndex = statsCursor.getColumnIndex("period_number_of_trips");

            maxStats = new Float[]{null, null, null};
            minStats = new Float[]{null, null, null};
            float totalEarnings = 0;
            float totalDistance = 0;
            long totalTime = 0;
            int totalNumberOfTrips = 0;

            ListView listView = (ListView) findViewById(R.id.period_list);
            // A non-empty result hides the empty view. An empty one wires up the help button and
            // makes it the list's empty view.
            if (data.moveToFirst()) {
                listView.setEmptyView(null);
                findViewById(R.id.empty_view).setVisibility(View.GONE);
                // Because of the DESC sort, the first row holds the newest start time and the last
                // row the oldest.
                long firstInitialTime = data.getLong(initialTimeColumnIndex);
                boolean trial = false;

                if (data.moveToLast()) {
                    long last = data.getLong(initialTimeColumnIndex);

                    // Trial while the recorded periods span less than three days
                    if ((firstInitialTime - last) < 259200000L) {
                        trial = true;
                    }

                    // The local trial shadows the field. The field and the stored "is_trial"
                    // change only when the value differs.
                    if (trial != this.trial) {
                        this.trial = trial;
                        lastValuesPrefs.edit().putBoolean("is_trial", trial).apply();
                    }
                }

            } else {
                View v = findViewById(R.id.empty_view);
                //noinspection ConstantConditions
                View helpButton = v.findViewById(R.id.empty_view_help_button);
                helpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.help_url)));
                        startActivity(intent);
                    }
                });
                listView.setEmptyView(v);
            }


            // Rewinds data so that, when statsCursor is data itself, the loop starts at the first
            // row.
            data.moveToPosition(-1);

            //  Calcula maxStats y minStats
            while (statsCursor.moveToNext()) {
                // Periods still in progress are skipped entirely, so they count toward neither the
                // totals nor the min/max rates.
                boolean isInProgress = (statsCursor.getInt(inProgressColumnIndex) == 1);

                if (!isInProgress) {
                    float earnings = statsCursor.getFloat(earningsColumnIndex);
                    // Duration is in milliseconds here; it is converted to minutes only after the
                    // loop.
                    float duration = statsCursor.getLong(finalTimeColumnIndex) - statsCursor.getLong(initialTimeColumnIndex);
                    float distance = statsCursor.getFloat(finalOdoColumnIndex) - statsCursor.getFloat(initialOdoColumnIndex);
                    int numberOfTrips = statsCursor.getInt(numberOfTripsColumnIndex);

                    totalEarnings += earnings;
                    totalDistance += distance;
                    totalTime += duration;
                    totalNumberOfTrips += numberOfTrips;

                    // Index 1 serves as the "not yet seeded" marker: the first finished period
                    // sets all three slots, and later ones are folded in with max/min.
                    if (maxStats[1] == null) {
                        maxStats[0] = earnings / distance;
                        maxStats[1] = statsCursor.getFloat(earningsPerHourColumnIndex);
                        maxStats[2] = earnings / numberOfTrips;
                    } else {
                        maxStats[0] = Math.max(maxStats[0], earnings / distance);
                        maxStats[1] = Math.max(maxStats[1], statsCursor.getFloat(earningsPerHourColumnIndex));
                        maxStats[2] = Math.max(maxStats[2], earnings / numberOfTrips);
                    }

                    if (minStats[1] == null) {
                        minStats[0] = earnings / distance;
                        minStats[1] = statsCursor.getFloat(earningsPerHourColumnIndex);
                        minStats[2] = earnings / numberOfTrips;
                    } else {
                        minStats[0] = Math.min(minStats[0], earnings / distance);
                        minStats[1] = Math.min(minStats[1], statsCursor.getFloat(earningsPerHourColumnIndex));
                        minStats[2] = Math.min(minStats[2], earnings / numberOfTrips);
                    }
                }
            }


            // Milliseconds to minutes
            float totalMinutes = totalTime * 5e-05F / 3.0F;
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(0);
            NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();

            totals[3] = totalEarnings;
            // Each average is guarded against a zero total so that an empty or all-in-progress set
            // shows 0 rather than a division result.
            totals[0] = totalDistance != 0 ? totalEarnings / totalDistance : 0;
            totals[1] = totalMinutes != 0 ? totalEarnings / (totalMinutes / 60) : 0;
            totals[2] = totalNumberOfTrips != 0 ? totalEarnings / totalNumberOfTrips : 0;

            TextView totalTimeView = (TextView) headerView.findViewById(R.id.total_time_textview);
            TextView totalDistanceView = (TextView) headerView.findViewById(R.id.total_distance_textview);
            TextView totalEarningsView = (TextView) headerView.findViewById(R.id.total_earnings_textview);
            TextView totalNumberOfTripsView = (TextView) headerView.findViewById(R.id.total_trips_textview);
            TextView earningPerDistanceView = (TextView) headerView.findViewById(R.id.earning_per_dist_textview);
            TextView earningsPerHourView = (TextView) headerView.findViewById(R.id.earning_per_hour_textview);
            TextView earningPerTripView = (TextView) headerView.findViewById(R.id.earning_per_trip_textview);

            //noinspection ConstantConditions
            totalTimeView.setText(formatDuration(totalMinutes));
            totalDistanceView.setText(String.format(Locale.getDefault(), "%s %s", formatter.format(totalDistance), distanceUnit));
            totalEarningsView.setText(currencyFormatter.format(totals[3]));
            totalNumberOfTripsView.setText(String.valueOf(totalNumberOfTrips));
            earningPerDistanceView.setText(currencyFormatter.format(totals[0]));
            earningsPerHourView.setText(currencyFormatter.format(totals[1]));
            earningPerTripView.setText(currencyFormatter.format(totals[2]));
            // The adapter always receives the filtered cursor, whatever the filtering option chose
            // for the statistics.
            adapter.swapCursor(newCursor);
        }
    }

    void showError(String message) {
        showMessage(getString(R.string.dialog_error_title), message);
    }

    void showMessage(String title, String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle(title);
        bld.setMessage(message);
        bld.setPositiveButton("OK", null);
        AlertDialog dialog = bld.create();
        dialog.show();
    }

    /**
     * Derives a string from the embedded literal through transformKey and a replaceAll, and
     * returns true only when the purchase's signature equals it exactly.
     */
    boolean isPurchaseValid(Purchase purchase) {
        String k = "toHCQr475nB0wQRE" + "+29sDXto5QKfwMk8iuhnz3fmUAazD9r6E2lnvRiCb" + "LlxJcu1EwPFqqY8mKeyYVMhv0J1ezmH27OblFU7HXu5ag" + "BLQ2Qlu7N1vsINDw2BoGjJA2rtm1NiLZ979KVJuwIDAQAB";
        k = transformKey("", k);
        k = k.replaceAll("OL", "Ob");
        String key = purchase.getSignature();
        return key.equals(k);
    }

    /**
     * Clears the previous highlight, then highlights the tapped view, stores its index and
     * refreshes the list rows. If the view's id is not in topInfoIds, the old highlight is still
     * cleared but selectedValueIndex keeps its value.
     */
    public void changeValueToView(View view) {
        headerView.findViewById(topInfoIds[selectedValueIndex]).setBackgroundResource(0);
        for (int i = 0; i < topInfoIds.length; i++) {
            if (topInfoIds[i] == view.getId()) {
                headerView.findViewById(topInfoIds[i]).setBackgroundColor(ContextCompat.getColor(this, R.color.topInfoLineAccent));
                selectedValueIndex = i;
                lastValuesPrefs.edit().putInt("value_to_view", i).apply();
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Called by PurchaseReceiver when the purchases-updated broadcast arrives. The new inventory
     * flows through inventoryListener just like the startup query.
     */
    @Override
    public void onPurchasesUpdated() {
        Log.d("EarningsInUber", "Received broadcast notification. Querying inventory.");
        try {
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (BillingHelper.BillingException e) {
            showError("Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Request code 0 is used only for FilterActivity, and only a RESULT_OK return reloads the
     * filters.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == RESULT_OK) {
            loadFilters();
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Billing setup is asynchronous, so it starts here, before lastValuesPrefs is assigned
        // below. Its inventory callback writes to those prefs later.
        setupBilling();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        distanceUnit = prefs.getString(getString(R.string.settings_distance_unit_key), getString(R.string.settings_distance_unit_default));
        filteringOption = prefs.getString(getString(R.string.settings_filtering_option_key), getString(R.string.settings_filtering_option_default));

        lastValuesPrefs = getSharedPreferences("last_values", Context.MODE_PRIVATE);
        filterPrefs = getSharedPreferences("filter_prefs", Context.MODE_PRIVATE);

        LayoutInflater layoutInflater = getLayoutInflater();
        headerView = layoutInflater.inflate(R.layout.list_header, null);

        filterButtonsGroup = (ViewGroup) headerView.findViewById(R.id.filter_buttons_group);
        filterButtonsGroup.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, FilterActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        filterButtonsGroup.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit writes synchronously, so loadFilters right after it already sees the
                // empty prefs and hides the buttons.
                filterPrefs.edit().clear().commit();
                loadFilters();
                getSupportLoaderManager().restartLoader(0, null, MainActivity.this);
            }
        });


        // The default index 5 selects top_info_earnings_per_hour.
        selectedValueIndex = lastValuesPrefs.getInt("value_to_view", 5);
        headerView.findViewById(topInfoIds[selectedValueIndex]).setBackgroundColor(ContextCompat.getColor(this, R.color.topInfoLineAccent));
        // Until the first load decides otherwise, a fresh install is treated as trial.
        trial = lastValuesPrefs.getBoolean("is_trial", true);


        ListView listView = (ListView) findViewById(R.id.period_list);
        // The header is added before setAdapter, which older ListView versions require. It is not
        // selectable, so row clicks only come from periods.
        listView.addHeaderView(headerView, null, false);

        TextView earningPerDistanceLabel = (TextView) headerView.findViewById(R.id.earning_per_dist_label);
        earningPerDistanceLabel.setText(getString(R.string.main_earnings_per_dist, distanceUnit));


        adapter = new PeriodCursorAdapter(this, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, PeriodActivity.class);
                // The id passed to the click listener is the row id from the adapter's cursor,
                // used to build the period's content URI.
                Uri currentPeriodUri = ContentUris.withAppendedId(TripContract.PeriodContract.contentUri, id);
                intent.setData(currentPeriodUri);
                startActivity(intent);
            }
        });


        // Filters are loaded before the loader starts, so the very first result is already
        // filtered.
        loadFilters();

        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem upgradeMenuItem = menu.findItem(R.id.action_upgrade);
        if (premium) {
            upgradeMenuItem.setVisible(false);
        } else {
            upgradeMenuItem.setVisible(true);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver exists only if billing setup succeeded, hence the null check.
        if (purchaseReceiver != null) {
            unregisterReceiver(purchaseReceiver);
        }

        // Setting billingHelper to null makes any billing callback still pending return early.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every listed item counts as handled; unknown items are passed to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_add:
                Intent intent = new Intent(this, PeriodActivity.class);
                startActivity(intent);
                break;
            case R.id.action_filter:
                Intent filterOpen = new Intent(this, FilterActivity.class);
                startActivityForResult(filterOpen, 0);
                break;
            case R.id.action_delete:
                confirmDeleteAll();
                break;
            case R.id.action_settings:
                Intent settingsOpen = new Intent(this, MainSettingsActivity.class);
                startActivity(settingsOpen);
                break;
            case R.id.action_upgrade:
                showPurchaseDialog();
                break;
            case R.id.action_help:
                Intent helpIntent = new Intent(Intent.ACTION_VIEW);
                helpIntent.setData(Uri.parse(getString(R.string.help_url)));
                startActivity(helpIntent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
