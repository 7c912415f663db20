/*
 * Lets the user set search filters and writes each change at once to the "filter_prefs"
 * SharedPreferences; the screen reads those same values back when it starts. onCreate builds the
 * id-to-key map, then updateLocks fills the locked array and setupFilters restores saved values
 * into the views and attaches listeners, so setupFilters depends on locked already being set.
 * Numeric ranges are edited as raw floats: the focus listener records the focused field's key in
 * activeKey, and the text watcher writes each edit under that key. Date, time, recent-period and
 * weekday filters are written from pickers and click handlers. Without the "is_premium" flag, all
 * twelve filters start locked, and a Firebase Remote Config fetch then names up to two filter
 * indexes to unlock before the filters are set up again.
 */
package com.syvabex.uberearnings;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FilterActivity extends AppCompatActivity {

    /**
     * One flag per filter, in the order recent, day, week, initial time, final time, earnings,
     * distance, duration, trips, average distance, average per hour, average per trip. The indexes
     * passed to bindFilterFields and the labels array in updateLocks follow the same order. The
     * field stays null until updateLocks runs, so every setup method must be called after it.
     */
    private boolean[] locked;
    /**
     * View id of the highlighted recent-period option, or 0 when none is chosen; changeRecent and
     * clearRecentFilter check for 0 before touching a view.
     */
    private int recentFilterId = 0;
    /**
     * Id of the date or time field whose picker is open. It is set in the click handler just
     * before the dialog is shown, so the shared set-listener knows which field to fill and which
     * key to write.
     */
    private int selectedFieldId;
    /**
     * The day and time bounds hold epoch milliseconds. -58347 serves as "not set": it is the
     * default when reading the preferences and the value every check compares against, so a stored
     * value equal to it would read as no filter.
     */
    private long dayFromMillis = -58347L;
    private long dayToMillis = -58347L;
    private long initialTimeFromMillis = -58347L;
    private long initialTimeToMillis = -58347L;
    private long finalTimeFromMillis = -58347L;
    private long finalTimeToMillis = -58347L;
    /**
     * Weekday selection as a string of Calendar day-of-week numbers, or null when no weekday
     * filter exists. Calendar numbers the days 1 to 7, so each day is one character and contains
     * or replace act on a single digit.
     */
    private String weekFilter;
    /**
     * Preference key of the numeric field that has focus. The empty string tells the text watcher
     * to ignore changes, such as text set from code.
     */
    private String activeKey = "";
    /**
     * Clear button of the focused numeric pair, or 0 when there is none. SparseIntArray.get
     * returns 0 for an unmapped id, which the text watcher checks before showing a button.
     */
    private int activeClearButtonId = 0;
    /**
     * Distance unit label read from the default settings. It is appended to formatted distance
     * values and inserted into the average-distance label.
     */
    private String distanceUnit;
    /**
     * Maps each numeric field's view id to the preference key that stores its float. It is filled
     * in onCreate before any setup runs.
     */
    private SparseArray<String> prefKeys;
    /**
     * Maps each numeric field's view id to the clear button of its pair. bindFilterFields fills it
     * and the focus listener reads it.
     */
    private SparseIntArray clearButtonIds;
    /**
     * Holds every filter value under the keys used here. Each edit is applied at once, so there is
     * no save step, and leaving the screen keeps whatever was written.
     */
    private SharedPreferences filterPrefs;
    /**
     * Read only for the "is_premium" flag, which decides whether all filters start unlocked.
     */
    private SharedPreferences lastValuesPrefs;

    /**
     * Turns a stored float into display text chosen by field id. Distance gets one decimal and the
     * unit, duration becomes hours and minutes, and trips become a whole count with a singular or
     * plural word. Every other id falls to the currency default.
     */
    private String formatValue(int viewId, float value) {
        String result = "";

        switch (viewId) {
            default:
                // Uses the currency format of the default locale for the symbol and the number of
                // decimal places.
                result = NumberFormat.getCurrencyInstance().format(value);
                break;
            case R.id.filter_distance_from:
            case R.id.filter_distance_to: {
                // Keeps at most one decimal, so 12.34 with a unit string of "km" becomes "12.3
                // km", and 12.0 becomes "12 km".
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(1);
                result = String.format(Locale.getDefault(), "%s %s", nf.format(value), distanceUnit);
            } break;
            case R.id.filter_duration_from:
            case R.id.filter_duration_to: {
                // The whole part gives the hours and the fraction times 60 gives the minutes, both
                // truncated. So 1.5 gives 1 hour and 30 minutes, and 0.25 gives 0 hours and 15
                // minutes.
                int hours = (int) value;
                int minutes = (int) ((value - hours) * 60f);

                if (hours > 0) {
                    result = hours + "h";
                }
                // Minutes are shown when they are nonzero or when there are no hours. So 1.5 gives
                // "1h 30min", 2.0 gives "2h", 0.25 gives "15min" and 0 gives "0min". The space is
                // added only after an hours part.
                if (minutes != 0 || hours == 0) {
                    if (hours != 0) {
                        result += " ";
                    }
                    result += minutes + "min";
                }
            } break;
            case R.id.filter_trips_from:
            case R.id.filter_trips_to: {
                String units;
                // Counts above 1 use the plural word; 1, 0 and negative values use the singular.
                // The value is cast to int, so 2.9 prints as 2 with the plural.
                if ((int) value > 1) {
                    units = getString(R.string.unit_trips);
                } else {
                    units = getString(R.string.unit_trips_singular);
                }
                result = String.format(Locale.getDefault(), "%d %s", (int) value, units);
            } break;
        }

        return result;
    }

    /**
     * Deletes both saved bounds of a numeric pair in one commit. The keys come from prefKeys, so
     * only ids registered in onCreate resolve to a key.
     */
    private void removeFilterKeys(int idFrom, int idTo) {
        filterPrefs.edit()
                .remove(prefKeys.get(idFrom))
                .remove(prefKeys.get(idTo))
                .apply();
    }

    /**
     * Links a numeric from/to pair to its clear button and its lock state. The clearButtonIds
     * entries let the text watcher find which clear button to show for the focused field.
     */
    private void bindFilterFields(int index, int idFrom, int idTo, int idClear) {
        clearButtonIds.put(idFrom, idClear);
        clearButtonIds.put(idTo, idClear);

        final EditText from = (EditText) findViewById(idFrom);
        final EditText to = (EditText) findViewById(idTo);
        final View clear = findViewById(idClear);

        // Both bounds are read with the not-set default. Only bounds that were saved get text, and
        // either one makes the pair's clear button visible.
        float fromValue = filterPrefs.getFloat(prefKeys.get(idFrom), -58347.0F);
        final float toValue = filterPrefs.getFloat(prefKeys.get(idTo), -58347.0F);

        // Shared by both fields of a locked pair, so a tap opens the purchase dialog instead of
        // starting an edit.
        View.OnClickListener lockClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPurchaseDialog();
            }
        };

        // An unlocked pair gets the focus and text listeners and loses any lock click listener, so
        // this method can run again after updateLocks unlocks the pair. Saved values stay hidden
        // while the pair is locked.
        if (!locked[index]) {
            if (fromValue != -58347.0F) {
                // Formatting with the field's own id picks the unit; a saved duration of 1.5 shows
                // as "1h 30min".
                from.setText(formatValue(from.getId(), fromValue));
                clear.setVisibility(View.VISIBLE);
            }
            if (toValue != -58347.0F) {
                to.setText(formatValue(to.getId(), toValue));
                clear.setVisibility(View.VISIBLE);
            }
            // The focus listener is what sets activeKey, so without it the text watcher would
            // never save an edit.
            from.setOnFocusChangeListener(focusListener);
            from.addTextChangedListener(textWatcher);
            to.setOnFocusChangeListener(focusListener);
            to.addTextChangedListener(textWatcher);
            from.setOnClickListener(null);
            to.setOnClickListener(null);
            from.setFocusable(true);
            from.setFocusableInTouchMode(true);
            to.setFocusable(true);
            to.setFocusableInTouchMode(true);

        } else {
            // With focus turned off, a tap goes to the lock click listener instead of starting an
            // edit.
            from.setFocusable(false);
            to.setFocusable(false);
            from.setOnClickListener(lockClick);
            to.setOnClickListener(lockClick);
        }

        // Clears the pair by emptying both fields, deleting both keys and hiding the button. The
        // text watcher acts only while a field has focus, so the explicit removal is what clears
        // the stored values in the usual case.
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                from.setText("");
                to.setText("");
                removeFilterKeys(from.getId(), to.getId());
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Rebuilds the locked array, then unlocks either every filter or just the two given indexes;
     * -1, or any index outside 0 to 11, unlocks nothing. Unlocked labels get the unlocked
     * background, plus an open-lock icon when only some filters are free.
     */
    private void updateLocks(boolean showAll, int filter1Index, int filter2Index) {
        int labels[] = {R.id.filter_recent_label,
                R.id.filter_day_label,
                R.id.filter_week_label,
                R.id.filter_initial_time_label,
                R.id.filter_final_time_label,
                R.id.filter_earnings_label,
                R.id.filter_distance_label,
                R.id.filter_duration_label,
                R.id.filter_trips_label,
                R.id.filter_average_dist_label,
                R.id.filter_average_hour_label,
                R.id.filter_average_trip_label};
        // Starts fully locked on every call, so a later call with other indexes does not keep
        // earlier unlocks in the array.
        locked = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true};
        // Unlocks every filter when showAll is set, otherwise only the two given indexes.
        for (int i = 0; i < labels.length; i++) {
            if (showAll || i == filter1Index || i == filter2Index) {
                TextView label = (TextView) findViewById(labels[i]);
                // Clears the icon when all filters are unlocked, otherwise shows an open lock.
                // The positions of the elements in this array are matching with the locked array.
                if (showAll) {
                    label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_open, 0, 0, 0);
                }
                label.setBackgroundColor(ContextCompat.getColor(this, R.color.unlockedFilter));
                locked[i] = false;
            }
        }
    }

    /**
     * Shown whenever a locked filter is tapped. The positive button opens MainActivity with the
     * "filter_purchase" extra set to true; the negative button only dismisses.
     */
    private void showPurchaseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.filter_dialog_feature_blocked);
        builder.setMessage(R.string.filter_dialog_blocked_message);
        builder.setPositiveButton(R.string.filter_dialog_get, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(FilterActivity.this, MainActivity.class);
                i.putExtra("filter_purchase", true);
                startActivity(i);
            }
        });
        builder.setNegativeButton(R.string.filter_dialog_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        builder.create().show();
    }

    /**
     * Shown when the remote config fetch completes while the device is offline. The filters then
     * stay as first set up, with everything locked.
     */
    private void showConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.filter_dialog_no_internet);
        builder.setMessage(R.string.filter_dialog_with_internet);
        builder.setNeutralButton(R.string.filter_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        builder.create().show();
    }

    /**
     * Applies the current locked array to every filter; the numeric pairs use indexes 5 to 11,
     * matching the label order in updateLocks. It must run after updateLocks. For non-premium
     * users, onCreate calls it twice: once before the remote config fetch and once after.
     */
    private void setupFilters() {
        setupRecentFilter();
        setupDayFilter();
        setupWeekFilter();
        setupInitialTimeFilter();
        setupFinalTimeFilter();
        bindFilterFields(5, R.id.filter_earnings_from, R.id.filter_earnings_to, R.id.filter_earnings_clear);
        bindFilterFields(6, R.id.filter_distance_from, R.id.filter_distance_to, R.id.filter_distance_clear);
        bindFilterFields(7, R.id.filter_duration_from, R.id.filter_duration_to, R.id.filter_duration_clear);
        bindFilterFields(8, R.id.filter_trips_from, R.id.filter_trips_to, R.id.filter_trips_clear);
        bindFilterFields(9, R.id.filter_average_dist_from, R.id.filter_average_dist_to, R.id.filter_average_dist_clear);
        bindFilterFields(10, R.id.filter_average_hour_from, R.id.filter_average_hour_to, R.id.filter_average_hour_clear);
        bindFilterFields(11, R.id.filter_average_trip_from, R.id.filter_average_trip_to, R.id.filter_average_trip_clear);
    }

    /**
     * Restores the saved recent-period choice from its stored index 0 to 5. Any other value,
     * including the not-set default, leaves recentFilterId unchanged.
     */
    private void setupRecentFilter() {
        // This switch block reads the saved filter and sets the matching view to 'recentFilterId',
        // so the selected option is highlighted when the activity is created.
        switch (filterPrefs.getInt("filter_recent", -58347)) {
            case 0:
                recentFilterId = R.id.filter_recent_today;
                break;
            case 1:
                recentFilterId = R.id.filter_recent_week;
                break;
            case 2:
                recentFilterId = R.id.filter_recent_month;
                break;
            case 3:
                recentFilterId = R.id.filter_recent_7_days;
                break;
            case 4:
                recentFilterId = R.id.filter_recent_15_days;
                break;
            case 5:
                recentFilterId = R.id.filter_recent_30_days;
                break;
        }
        View clear = findViewById(R.id.filter_recent_clear);
        // Only displays the clear button if an unlocked filter was set up previously.
        if (recentFilterId != 0 && !locked[0]) {
            findViewById(recentFilterId).setBackgroundColor(ContextCompat.getColor(this, R.color.secondaryColorAccent));
            clear.setVisibility(View.VISIBLE);
        }
        // Resets the highlight and removes the saved key through clearRecentFilter, then hides the
        // button.
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearRecentFilter();
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Restores the normal background of the highlighted option and deletes the key. It does
     * nothing when no option is highlighted, which is why the id is checked against 0 first.
     */
    private void clearRecentFilter() {
        if (recentFilterId != 0) {
            // colorAccent is the unselected background that changeRecent also uses.
            findViewById(recentFilterId).setBackgroundColor(ContextCompat.getColor(FilterActivity.this, R.color.colorAccent));
            recentFilterId = 0;
            filterPrefs.edit().remove("filter_recent").apply();
        }
    }

    /**
     * Date range filter: restores saved days, opens a DatePickerDialog on tap, and writes the
     * picked day to the field and to "filter_day_from" or "filter_day_to". Both fields share one
     * click listener and one date listener, told apart by selectedFieldId.
     */
    private void setupDayFilter() {
        final EditText from = (EditText) findViewById(R.id.filter_day_from);
        final EditText to = (EditText) findViewById(R.id.filter_day_to);
        final View clear = findViewById(R.id.filter_day_clear);

        // Used only for display, as day, short month name and four-digit year. The stored value is
        // the millisecond time, not this text.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        dayFromMillis = filterPrefs.getLong("filter_day_from", -58347L);
        dayToMillis = filterPrefs.getLong("filter_day_to", -58347L);
        // This avoids displaying a date on the filter while it is locked.
        if (!locked[1]) {
            if (dayFromMillis != -58347L) {
                from.setText(dateFormat.format(new Date(dayFromMillis)));
                clear.setVisibility(View.VISIBLE);
            }
            if (dayToMillis != -58347L) {
                to.setText(dateFormat.format(new Date(dayToMillis)));
                clear.setVisibility(View.VISIBLE);
            }
        }

        final DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Starts from now and replaces year, month and day, so the stored millis keep the
                // current time of day. The picker's month is zero-based like Calendar.MONTH, so it
                // is set directly.
                Calendar selected = Calendar.getInstance();
                selected.set(Calendar.YEAR, year);
                selected.set(Calendar.MONTH, month);
                selected.set(Calendar.DATE, day);

                // selectedFieldId was set by the click that opened this dialog, which is the only
                // way the dialog is shown.
                EditText editText = (EditText) findViewById(selectedFieldId);
                editText.setText(dateFormat.format(selected.getTime()));

                // Chooses the correct SharedPreference key for the selected field.
                switch (selectedFieldId) {
                    case R.id.filter_day_from: {
                        dayFromMillis = selected.getTimeInMillis();
                        filterPrefs.edit().putLong("filter_day_from", dayFromMillis).apply();
                    } break;
                    case R.id.filter_day_to: {
                        dayToMillis = selected.getTimeInMillis();
                        filterPrefs.edit().putLong("filter_day_to", dayToMillis).apply();
                    } break;
                } clear.setVisibility(View.VISIBLE);
            }
        };

        // A locked day filter opens only the purchase dialog. When neither bound is saved,
        // initDate stays at the current date.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked[1]) {
                    showPurchaseDialog();
                } else {
                    Calendar initDate = Calendar.getInstance();
                    selectedFieldId = view.getId();
                    // This switch block sets the initial date of the DatePickerDialog:
                    // the field's own value if set, otherwise the other field's value.
                    switch (selectedFieldId) {
                        case R.id.filter_day_from:
                            if (dayFromMillis != -58347L) {
                                initDate.setTimeInMillis(dayFromMillis);
                            } else if (dayToMillis != -58347L) {
                                initDate.setTimeInMillis(dayToMillis);
                            } break;
                        case R.id.filter_day_to:
                            if (dayToMillis != -58347L) {
                                initDate.setTimeInMillis(dayToMillis);
                            } else if (dayFromMillis != -58347L) {
                                initDate.setTimeInMillis(dayFromMillis);
                            } break;
                    }
                    // Calendar.MONTH is zero-based, which is what DatePickerDialog expects.
                    new DatePickerDialog(FilterActivity.this, onDateSetListener, initDate.get(Calendar.YEAR),
                            initDate.get(Calendar.MONTH), initDate.get(Calendar.DATE)).show();
                }
            }
        }; from.setOnClickListener(onClickListener);
        to.setOnClickListener(onClickListener);

        // Empties both fields, resets both millis to not set, removes both keys, then hides the
        // button.
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                from.setText("");
                to.setText("");
                clearDayFilter();
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Resets the values in memory as well as the keys, because the click listener picks the
     * dialog's starting day from these fields, not from the preferences.
     */
    private void clearDayFilter() {
        dayFromMillis = -58347L;
        dayToMillis = -58347L;
        filterPrefs.edit()
                .remove("filter_day_from")
                .remove("filter_day_to")
                .apply();
    }

    /**
     * Weekday filter: a saved string greys out each day whose digit it lacks, and any non-null
     * string shows the clear button, even an empty one. A saved "26" leaves Monday and Friday as
     * laid out and greys the other five days.
     */
    private void setupWeekFilter() {
        View clear = findViewById(R.id.filter_week_clear);

        weekFilter = filterPrefs.getString("filter_week", null);
        // This avoids checking a day on the filter while it is locked.
        if (weekFilter != null && !locked[2]) {
            if (!weekFilter.contains(String.valueOf(Calendar.MONDAY))) {
                TextView day = (TextView) findViewById(R.id.filter_week_mon);
                day.setTextColor(ContextCompat.getColor(this, R.color.secondaryTextColor));
            }
            if (!weekFilter.contains(String.valueOf(Calendar.TUESDAY))) {
                TextView day = (TextView) findViewById(R.id.filter_week_tue);
                day.setTextColor(ContextCompat.getColor(this, R.color.secondaryTextColor));
            }
            if (!weekFilter.contains(String.valueOf(Calendar.WEDNESDAY))) {
                TextView day = (TextView) findViewById(R.id.filter_week_wed);
                day.setTextColor(ContextCompat.getColor(this, R.color.secondaryTextColor));
            }
            if (!weekFilter.contains(String.valueOf(Calendar.THURSDAY))) {
                TextView day = (TextView) findViewById(R.id.filter_week_thu);
                day.setTextColor(ContextCompat.getColor(this, R.color.secondaryTextColor));
            }
            if (!weekFilter.contains(String.valueOf(Calendar.FRIDAY))) {
                TextView day = (TextView) findViewById(R.id.filter_week_fri);
                day.setTextColor(ContextCompat.getColor(this, R.color.secondaryTextColor));
            }
            if (!weekFilter.contains(String.valueOf(Calendar.SATURDAY))) {
                TextView day = (TextView) findViewById(R.id.filter_week_sat);
                day.setTextColor(ContextCompat.getColor(this, R.color.secondaryTextColor));
            }
            if (!weekFilter.contains(String.valueOf(Calendar.SUNDAY))) {
                TextView day = (TextView) findViewById(R.id.filter_week_sun);
                day.setTextColor(ContextCompat.getColor(this, R.color.secondaryTextColor));
            }
            clear.setVisibility(View.VISIBLE);
        }
        // Paints every day in the selected color and sets weekFilter to null, so all days look
        // selected and the next tap in changeWeek starts a new selection.
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every child of the group is cast to TextView, so the group must hold only the
                // day views.
                ViewGroup week = (ViewGroup) findViewById(R.id.filter_week_group);
                for (int i = 0; i < week.getChildCount(); i++) {
                    TextView day = (TextView) week.getChildAt(i);
                    day.setTextColor(ContextCompat.getColor(FilterActivity.this, R.color.averageColor));
                }

                clearWeekFilter();

                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Null, not the empty string, is the state that changeWeek treats as the start of a new
     * selection.
     */
    private void clearWeekFilter() {
        weekFilter = null;
        filterPrefs.edit().remove("filter_week").apply();
    }

    /**
     * Follows the same pattern as the day filter for the initial-time range, stored under
     * "filter_initial_time_from" and "filter_initial_time_to" and guarded by lock index 3.
     */
    private void setupInitialTimeFilter() {
        final EditText from = (EditText) findViewById(R.id.filter_initial_time_from);
        final EditText to = (EditText) findViewById(R.id.filter_initial_time_to);
        final View clear = findViewById(R.id.filter_initial_time_clear);

        // H:mm shows 24-hour time with no leading zero on the hour, as in 9:05 or 21:30.
        final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
        initialTimeFromMillis = filterPrefs.getLong("filter_initial_time_from", -58347L);
        initialTimeToMillis = filterPrefs.getLong("filter_initial_time_to", -58347L);
        // This avoids displaying a time on the filter while it is locked.
        if (!locked[3]) {
            if (initialTimeFromMillis != -58347L) {
                from.setText(timeFormat.format(new Date(initialTimeFromMillis)));
                clear.setVisibility(View.VISIBLE);
            }
            if (initialTimeToMillis != -58347L) {
                to.setText(timeFormat.format(new Date(initialTimeToMillis)));
                clear.setVisibility(View.VISIBLE);
            }
        }

        final TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // Keeps today's date and the current seconds and milliseconds; only the hour and
                // minute come from the picker, and only those are shown.
                Calendar selected = Calendar.getInstance();
                selected.set(Calendar.HOUR_OF_DAY, hour);
                selected.set(Calendar.MINUTE, minute);

                EditText editText = (EditText) findViewById(selectedFieldId);
                editText.setText(timeFormat.format(selected.getTime()));

                // Chooses the correct SharedPreference key for the selected field.
                switch (selectedFieldId) {
                    case R.id.filter_initial_time_from:
                        initialTimeFromMillis = selected.getTimeInMillis();
                        filterPrefs.edit().putLong("filter_initial_time_from", initialTimeFromMillis)
                                .apply();
                        break;
                    case R.id.filter_initial_time_to:
                        initialTimeToMillis = selected.getTimeInMillis();
                        filterPrefs.edit().putLong("filter_initial_time_to", initialTimeToMillis)
                                .apply();
                        break;
                } clear.setVisibility(View.VISIBLE);
            }
        };

        // A locked filter opens only the purchase dialog. When neither bound is saved, initTime
        // stays at the current time.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked[3]) {
                    showPurchaseDialog();
                } else {
                    Calendar initTime = Calendar.getInstance();
                    selectedFieldId = view.getId();
                    // This switch block sets the initial time of the TimePickerDialog:
                    // the field's own value if set, otherwise the other field's value.
                    switch (selectedFieldId) {
                        case R.id.filter_initial_time_from:
                            if (initialTimeFromMillis != -58347L) {
                                initTime.setTimeInMillis(initialTimeFromMillis);
                            } else if (initialTimeToMillis != -58347L) {
                                initTime.setTimeInMillis(initialTimeToMillis);
                            } break;
                        case R.id.filter_initial_time_to:
                            if (initialTimeToMillis != -58347L) {
                                initTime.setTimeInMillis(initialTimeToMillis);
                            } else if (initialTimeFromMillis != -58347L) {
                                initTime.setTimeInMillis(initialTimeFromMillis);
                            } break;
                    }
                    // The final true asks for a 24-hour picker, matching the H:mm display.
                    new TimePickerDialog(FilterActivity.this, onTimeSetListener,
                            initTime.get(Calendar.HOUR_OF_DAY), initTime.get(Calendar.MINUTE), true)
                            .show();
                }
            }
        }; from.setOnClickListener(onClickListener);
        to.setOnClickListener(onClickListener);

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                from.setText("");
                to.setText("");
                clearInitialTimeFilter();
                view.setVisibility(View.GONE);
            }
        });
    }

    private void clearInitialTimeFilter() {
        initialTimeFromMillis = -58347L;
        initialTimeToMillis = -58347L;
        filterPrefs.edit()
                .remove("filter_initial_time_from")
                .remove("filter_initial_time_to")
                .apply();
    }

    /**
     * Repeats the initial-time filter for the final-time range with lock index 4 and the
     * "filter_final_time_from" and "filter_final_time_to" keys, so a change to one time filter
     * should be made in the other as well.
     */
    private void setupFinalTimeFilter() {
        final EditText from = (EditText) findViewById(R.id.filter_final_time_from);
        final EditText to = (EditText) findViewById(R.id.filter_final_time_to);
        final View clear = findViewById(R.id.filter_final_time_clear);

        final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
        finalTimeFromMillis = filterPrefs.getLong("filter_final_time_from", -58347L);
        finalTimeToMillis = filterPrefs.getLong("filter_final_time_to", -58347L);
        // This avoids displaying a time on the filter while it is locked.
        if (!locked[4]) {
            if (finalTimeFromMillis != -58347L) {
                from.setText(timeFormat.format(new Date(finalTimeFromMillis)));
                clear.setVisibility(View.VISIBLE);
            }
            if (finalTimeToMillis != -58347L) {
                to.setText(timeFormat.format(new Date(finalTimeToMillis)));
                clear.setVisibility(View.VISIBLE);
            }
        }

        final TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                Calendar selected = Calendar.getInstance();
                selected.set(Calendar.HOUR_OF_DAY, hour);
                selected.set(Calendar.MINUTE, minute);

                EditText editText = (EditText) findViewById(selectedFieldId);
                editText.setText(timeFormat.format(selected.getTime()));

                // Chooses the correct SharedPreference key for the selected field.
                switch (selectedFieldId) {
                    case R.id.filter_final_time_from:
                        finalTimeFromMillis = selected.getTimeInMillis();
                        filterPrefs.edit().putLong("filter_final_time_from", finalTimeFromMillis)
                                .apply();
                        break;
                    case R.id.filter_final_time_to:
                        finalTimeToMillis = selected.getTimeInMillis();
                        filterPrefs.edit().putLong("filter_final_time_to", finalTimeToMillis)
                                .apply();
                        break;
                } clear.setVisibility(View.VISIBLE);
            }
        };

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locked[4]) {
                    showPurchaseDialog();
                } else {
                    Calendar initTime = Calendar.getInstance();
                    selectedFieldId = view.getId();
                    // This switch block sets the initial time of the TimePickerDialog:
                    // the field's own value if set, otherwise the other field's value.
                    switch (selectedFieldId) {
                        case R.id.filter_final_time_from:
                            if (finalTimeFromMillis != -58347L) {
                                initTime.setTimeInMillis(finalTimeFromMillis);
                            } else if (finalTimeToMillis != -58347L) {
                                initTime.setTimeInMillis(finalTimeToMillis);
                            } break;
                        case R.id.filter_final_time_to:
                            if (finalTimeToMillis != -58347L) {
                                initTime.setTimeInMillis(finalTimeToMillis);
                            } else if (finalTimeFromMillis != -58347L) {
                                initTime.setTimeInMillis(finalTimeFromMillis);
                            } break;
                    }
                    new TimePickerDialog(FilterActivity.this, onTimeSetListener,
                            initTime.get(Calendar.HOUR_OF_DAY), initTime.get(Calendar.MINUTE), true)
                            .show();
                }
            }
        }; from.setOnClickListener(onClickListener);
        to.setOnClickListener(onClickListener);

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                from.setText("");
                to.setText("");
                clearFinalTimeFilter();
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Resets both final-time bounds in memory and in the preferences, as the other clear methods
     * do.
     */
    private void clearFinalTimeFilter() {
        finalTimeFromMillis = -58347L;
        finalTimeToMillis = -58347L;
        filterPrefs.edit()
                .remove("filter_final_time_from")
                .remove("filter_final_time_to")
                .apply();
    }

    /**
     * True only when there is an active network that reports being connected. It is called after
     * the remote config fetch completes.
     */
    private boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * On focus, the field shows the raw float so it can be edited. On losing focus, it shows the
     * formatted text again. activeKey and activeClearButtonId are cleared before formatting, so the
     * setText on the next lines is not saved by the text watcher.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // Remembers the focused field's preference key and clear button for the
                // text watcher, and shows the raw stored value for editing.
                activeKey = prefKeys.get(view.getId());
                activeClearButtonId = clearButtonIds.get(view.getId());
                // Reads the saved float instead of parsing the shown text, because the shown text
                // carries units or currency symbols that Float.parseFloat cannot read.
                float value = filterPrefs.getFloat(activeKey, -58347.0F);

                // Clearing the editable fires the text watcher with empty text, which removes the
                // key. Appending the value fires it again and saves the value back, so the stored
                // value survives the swap. selectAll lets the first keystroke replace it.
                if (value != -58347.0F) {
                    ((EditText) view).getText().clear();
                    ((EditText) view).getText().append(String.valueOf(value));
                    ((EditText) view).selectAll();
                }
            } else {
                activeKey = "";
                activeClearButtonId = 0;

                // Empty text stays empty and the key stays absent, because the watcher already
                // removed it while the field had focus.
                String text = ((EditText) view).getText().toString();
                if (!text.equals("")) {
                    try {
                        // Text that does not parse stays as typed.
                        float value = Float.parseFloat(text);
                        ((EditText) view).setText(formatValue(view.getId(), value));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Saves each edit of the focused numeric field under activeKey. Empty text deletes the key,
     * parseable text stores the float, and text that fails to parse leaves the previous stored
     * value in place.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only edits in a field that registered its key on focus are saved.
            if (!activeKey.equals("")) {
                String text = editable.toString();
                if (text.equals("")) {
                    filterPrefs.edit().remove(activeKey).apply();
                } else {
                    try {
                        // A partial entry such as "." or "-" fails to parse and is skipped, so the
                        // last parseable value stays saved; "12." parses as 12.
                        filterPrefs.edit().putFloat(activeKey, Float.parseFloat(text)).apply();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // The clear button is shown whenever the text is not empty, even if the parse
                    // failed.
                    if (activeClearButtonId != 0) {
                        View remove = findViewById(activeClearButtonId);
                        // Shows the clear button once a value has been entered.
                        if (remove.getVisibility() != View.VISIBLE) {
                            remove.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    };

    /**
     * Tapping a new recent-period option moves the highlight to it, and tapping the highlighted
     * option turns the filter off. Either way, the result is saved as an index.
     */
    public void changeRecent(View view) {
        if (locked[0]) {
            showPurchaseDialog();
        } else {
            View remove = findViewById(R.id.filter_recent_clear);
            if (view.getId() != recentFilterId) {
                if (recentFilterId != 0) {
                    findViewById(recentFilterId).setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                }
                recentFilterId = view.getId();
                findViewById(recentFilterId).setBackgroundColor(ContextCompat.getColor(this, R.color.secondaryColorAccent));
                remove.setVisibility(View.VISIBLE);
            } else {
                findViewById(recentFilterId).setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
                recentFilterId = 0;
                remove.setVisibility(View.GONE);
            }

            // Maps each view id to its stored index; key 0 stands for no selection and maps to the
            // not-set value. So choosing the week option stores 1, which setupRecentFilter turns
            // back into that option on the next start. Deselecting stores -58347, which
            // setupRecentFilter's switch does not match.
            SparseIntArray filterIds = new SparseIntArray(7);
            filterIds.put(0, -58347);
            filterIds.put(R.id.filter_recent_today, 0);
            filterIds.put(R.id.filter_recent_week, 1);
            filterIds.put(R.id.filter_recent_month, 2);
            filterIds.put(R.id.filter_recent_7_days, 3);
            filterIds.put(R.id.filter_recent_15_days, 4);
            filterIds.put(R.id.filter_recent_30_days, 5);

            filterPrefs.edit().putInt("filter_recent", filterIds.get(recentFilterId)).apply();
        }
    }

    /**
     * Toggles one weekday in weekFilter and saves the whole string each time. From a cleared
     * state, picking Monday then Friday stores "26", and tapping Monday again stores "6".
     */
    public void changeWeek(View view) {
        if (locked[2]) {
            showPurchaseDialog();
        } else {
            // Null is the state after clearing, when all days are painted as selected; turning it
            // into an empty string starts the selection from nothing.
            if (weekFilter == null) {
                weekFilter = "";
                ViewGroup week = (ViewGroup) findViewById(R.id.filter_week_group);
                // Starts a new selection with every day shown as unselected and enables
                // the filter clear button. The "if" below toggles the clicked day.
                for (int i = 0; i < week.getChildCount(); i++) {
                    TextView day = (TextView) week.getChildAt(i);
                    day.setTextColor(ContextCompat.getColor(this, R.color.secondaryTextColor));
                }
                findViewById(R.id.filter_week_clear).setVisibility(View.VISIBLE);
            } String dayString = "";
            switch (view.getId()) {
                case R.id.filter_week_mon: dayString = String.valueOf(Calendar.MONDAY); break;
                case R.id.filter_week_tue: dayString = String.valueOf(Calendar.TUESDAY); break;
                case R.id.filter_week_wed: dayString = String.valueOf(Calendar.WEDNESDAY); break;
                case R.id.filter_week_thu: dayString = String.valueOf(Calendar.THURSDAY); break;
                case R.id.filter_week_fri: dayString = String.valueOf(Calendar.FRIDAY); break;
                case R.id.filter_week_sat: dayString = String.valueOf(Calendar.SATURDAY); break;
                case R.id.filter_week_sun: dayString = String.valueOf(Calendar.SUNDAY); break;
            } if (weekFilter.contains(dayString)) {
                TextView day = (TextView) findViewById(view.getId());
                day.setTextColor(ContextCompat.getColor(this, R.color.secondaryTextColor));
                // replace removes the single digit, since each day appears at most once in the
                // string.
                weekFilter = weekFilter.replace(dayString, "");
            } else {
                TextView day = (TextView) findViewById(view.getId());
                day.setTextColor(ContextCompat.getColor(this, R.color.averageColor));
                weekFilter += dayString;
            }

            // Saved even when every day has been toggled off. The empty string is then stored, and
            // on the next start every day is greyed and the clear button shows.
            filterPrefs.edit().putString("filter_week", weekFilter).apply();
        }
    }

    /**
     * Reads both preference files and the distance unit, maps field ids to keys, then locks and
     * sets up the filters. Premium users get everything unlocked at once; others start with all
     * filters locked until the remote config fetch names two to unlock. The result is set to
     * RESULT_OK during creation, before any user action.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        // MODE_PRIVATE limits both files to this app.
        lastValuesPrefs = getSharedPreferences("last_values", Context.MODE_PRIVATE);
        filterPrefs = getSharedPreferences("filter_prefs", Context.MODE_PRIVATE);
        // Read before setupFilters so that distance values are formatted with the unit chosen in
        // settings.
        distanceUnit = PreferenceManager.getDefaultSharedPreferences(this).getString(
                getString(R.string.settings_distance_unit_key),
                getString(R.string.settings_distance_unit_default));
        ((TextView) findViewById(R.id.filter_average_dist_label)).setText(getString(R.string.filter_name_average_dist, distanceUnit));

        // Must be filled before setupFilters, because bindFilterFields and the focus listener look
        // up keys here.
        prefKeys = new SparseArray<>();
        prefKeys.put(R.id.filter_earnings_from, "filter_earnings_from");
        prefKeys.put(R.id.filter_earnings_to, "filter_earnings_to");
        prefKeys.put(R.id.filter_distance_from, "filter_distance_from");
        prefKeys.put(R.id.filter_distance_to, "filter_distance_to");
        prefKeys.put(R.id.filter_duration_from, "filter_duration_from");
        prefKeys.put(R.id.filter_duration_to, "filter_duration_to");
        prefKeys.put(R.id.filter_trips_from, "filter_trips_from");
        prefKeys.put(R.id.filter_trips_to, "filter_trips_to");
        prefKeys.put(R.id.filter_average_dist_from, "filter_average_dist_from");
        prefKeys.put(R.id.filter_average_dist_to, "filter_average_dist_to");
        prefKeys.put(R.id.filter_average_hour_from, "filter_average_hour_from");
        prefKeys.put(R.id.filter_average_hour_to, "filter_average_hour_to");
        prefKeys.put(R.id.filter_average_trip_from, "filter_average_trip_from");
        prefKeys.put(R.id.filter_average_trip_to, "filter_average_trip_to");

        // Starts empty and is filled pair by pair in bindFilterFields.
        clearButtonIds = new SparseIntArray();

        if (lastValuesPrefs.getBoolean("is_premium", false)) {
            updateLocks(true, -1, -1);
            setupFilters();
        } else {
            // Sets up the screen with every filter locked first, so it is usable while the remote
            // config fetch is pending.
            updateLocks(false, -1, -1);
            setupFilters();

            // Defaults come from the remote_config_defaults XML, so getLong returns a value even
            // before anything has been fetched.
            final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
            config.setConfigSettings(configSettings);
            config.setDefaults(R.xml.remote_config_defaults);

            long cacheExpiration = 3600 * 2; // 2 horas
            if (config.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                cacheExpiration = 0; // 0 = imediato, não aproveita cache.
            }

            // Passing this activity ties the listener to its lifecycle, so the callback is removed
            // if the activity stops first.
            config.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        // Fetched values take effect only after activation; a failed fetch keeps
                        // the previously active values or the defaults.
                        config.activateFetched();
                    }

                    // The unlock step runs only when the device is online, even if cached values
                    // are available; offline users keep every filter locked.
                    if (isOnline()) {
                        // Unlocks the two filters chosen by the remote config.
                        int filter1Index = (int) config.getLong("filter1");
                        int filter2Index = (int) config.getLong("filter2");
                        // Re-runs updateLocks and setupFilters with the two indexes. The config
                        // values are cast to int and counted in the order of the locked array, so
                        // 0 is the recent filter and 5 is earnings.
                        updateLocks(false, filter1Index, filter2Index);
                        setupFilters();
                    } else {
                        showConnectionDialog();
                    }
                }
            });
        } setResult(RESULT_OK);
    }

    /**
     * Inflates the menu that holds the clear-all action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled actions close the screen; any other item goes to the superclass, and its
        // result is returned.
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
            } break;
            case R.id.action_clear_all:
                // Clears every key in the filter preferences before closing, including the weekday
                // and recent-period values.
                filterPrefs.edit().clear().apply();
                finish();
                break;
            default: consumed =  super.onOptionsItemSelected(item);
        } return consumed;
    }
}
