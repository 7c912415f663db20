/*
 * Shows and edits one trip as three slots (start, departure and end), each with an odometer
 * reading, a timestamp and its own odometer, time and date views, plus a fare and surge for trips
 * that earn. The activity's intent URI picks the source: a trip URI is read through a
 * CursorLoader, a period URI starts a blank trip, and the host can later call setTripUri or
 * setStart. A mode value decides which end group is shown and bound to slot 2. A step value marks
 * the next slot to fill, limits which slots open their dialogs and puts a hint on that slot. Edits
 * made in the odometer, fare, date and time dialogs update the local arrays and views and are then
 * passed to the host activity through TripInfoListener.
 */
package com.syvabex.uberearnings;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.syvabex.uberearnings.dialogs.DatePickerFragment;
import com.syvabex.uberearnings.dialogs.TimePickerFragment;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The host activity must implement TripInfoListener; onAttach throws ClassCastException otherwise.
 */
public class TripInfoFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Matches the activity's data URI: code 101 for a period row and 201 for a trip row, which
     * onCreateView branches on.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("com.syvabex.uberearnings", "period/#", 101);
        uriMatcher.addURI("com.syvabex.uberearnings", "trip/#", 201);
    }

    /**
     * Fare and surge in currency units; the database columns hold hundredths, so a stored 1250
     * loads as 12.5.
     */
    private float fare, surge;
    /**
     * Slots are indexed 0 start, 1 departure, 2 end, where the end is destination, home or cancel
     * depending on mode.
     */
    private float[] odometers = new float[3];
    /**
     * A time of 0 means the slot is unfilled: its date and time pickers stay closed and the next
     * odometer save stamps the current time.
     */
    private long[] times = new long[]{0, 0, 0};
    private Uri tripUri;
    private String distanceUnit;
    /**
     * 0 departure/destination, 1 home, 2 cancel, as the case labels in setMode mark.
     */
    private int mode;
    /**
     * Slot the open dialog writes to, set by the click handler before the dialog opens and read
     * again in its OK callback; 4 stands for the fare, matching the fare step.
     */
    private int selectedIndex;
    /**
     * Next slot to fill: 0 to 2 for odometer slots, 4 and above once the fare stage is reached;
     * setStep keeps the hint in line with it.
     */
    private int step;

    private TextView fareTextView;
    private TextView surgeTextView;
    /**
     * Slot 0 views are bound once in onCreateView; slots 1 and 2 are rebound by setMode to the
     * views of the visible group, so these entries change with mode and are null before setMode
     * binds them.
     */
    private TextView[] odometerViews = new TextView[3];
    private TextView[] timeViews = new TextView[3];
    private TextView[] dateViews = new TextView[3];

    private View departureDestinationGroup;
    private View cancelGroup;
    private View homeGroup;
    private View incomeGroup;
    private View surgeGroup;

    private TripInfoListener listener;

    /**
     * One shared handler per field kind; the handler finds the slot from the clicked view's id, so
     * it can be attached to whichever views setMode binds.
     */
    private View.OnClickListener odometerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onOdometerClick(view);
        }
    };
    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onTimeClick(view);
        }
    };
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onDateClick(view);
        }
    };


    public TripInfoFragment() {
    }

    /**
     * Only loader id 1, for the trip row at tripUri, is created; any other id yields null. The
     * projection lists every column onLoadFinished reads.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String[] projection = new String[]{
                "trip_start_odometer", "trip_start_time",
                "trip_departure_odometer", "trip_departure_time",
                "trip_destination_odometer", "trip_destination_time",
                "trip_home_odometer", "trip_home_time",
                "step", "mode", "trip_number",
                "trip_fare", "trip_surge"
        };
        Loader<Cursor> loader = null;
        switch (i) {
            case 1:
                loader = new CursorLoader(getActivity(), tripUri, projection, null, null, null);
                break;
            default:
                break;
        }
        return loader;
    }

    /**
     * When the cursor goes away, blanks every bound slot view and the fare and surge fields and
     * hides the surge group; the value arrays keep their contents.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        for (TextView tv : odometerViews) {
            if (tv != null) {
                tv.setText("");
            }
        }
        for (TextView tv : timeViews) {
            if (tv != null) {
                tv.setText("");
            }
        }
        for (TextView tv : dateViews) {
            if (tv != null) {
                tv.setText("");
            }
        }
        fareTextView.setText("");
        surgeTextView.setText("");
        surgeGroup.setVisibility(View.GONE);
    }

    /**
     * Fills the fragment from the first row of the trip cursor; an empty cursor leaves everything
     * as it was. Start is filled in every mode; then mode 0 fills departure and goes on to
     * destination, mode 2 goes straight to destination, and mode 1 fills home and returns without
     * fare or surge. A slot with time 0 is left blank.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (cursor.moveToFirst()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());

            int startOdometerIndex = cursor.getColumnIndex("trip_start_odometer");
            int startTimeIndex = cursor.getColumnIndex("trip_start_time");
            int departureOdometerIndex = cursor.getColumnIndex("trip_departure_odometer");
            int departureTimeIndex = cursor.getColumnIndex("trip_departure_time");
            int destinationOdometerIndex = cursor.getColumnIndex("trip_destination_odometer");
            int destinationTimeIndex = cursor.getColumnIndex("trip_destination_time");
            int homeOdometerIndex = cursor.getColumnIndex("trip_home_odometer");
            int homeTimeIndex = cursor.getColumnIndex("trip_home_time");
            int stepIndex = cursor.getColumnIndex("step");
            int modeIndex = cursor.getColumnIndex("mode");
            int tripNumberIndex = cursor.getColumnIndex("trip_number");

            // step and mode are applied before any slot is filled, mode first, because setMode
            // rebinds the slot views that setStep hints and the code below writes into.
            step = cursor.getInt(stepIndex);
            mode = cursor.getInt(modeIndex);
            int tripNumber = cursor.getInt(tripNumberIndex);
            setMode(mode);
            setStep(step);
            // isFirst is true only when trip_number is 1.
            listener.onTripStateChanged(step, mode, tripNumber == 1);

            // The odometer is read and shown only when the slot has a time.
            times[0] = cursor.getLong(startTimeIndex);
            if (times[0] != 0) {
                odometers[0] = cursor.getFloat(startOdometerIndex);
                Date date = new Date(times[0]);
                // One decimal and the unit preference, so 12345.67 shows as 12345.7 followed by
                // the unit.
                odometerViews[0].setText(String.format(Locale.getDefault(), "%.1f %s", odometers[0], distanceUnit));
                timeViews[0].setText(timeFormat.format(date));
                dateViews[0].setText(dateFormat.format(date));
            }
            switch (mode) {
                case 0:
                    times[1] = cursor.getLong(departureTimeIndex);
                    if (times[1] != 0) {
                        odometers[1] = cursor.getFloat(departureOdometerIndex);
                        Date date = new Date(times[1]);
                        odometerViews[1].setText(String.format(Locale.getDefault(), "%.1f %s", odometers[1], distanceUnit));
                        timeViews[1].setText(timeFormat.format(date));
                        dateViews[1].setText(dateFormat.format(date));
                    }
                    break;
                case 1:
                    times[2] = cursor.getLong(homeTimeIndex);
                    if (times[2] != 0) {
                        odometers[2] = cursor.getFloat(homeOdometerIndex);
                        Date date = new Date(times[2]);
                        odometerViews[2].setText(String.format(Locale.getDefault(), "%.1f %s", odometers[2], distanceUnit));
                        timeViews[2].setText(timeFormat.format(date));
                        dateViews[2].setText(dateFormat.format(date));
                    }
                    // Home trips end here: their end point lives in the home columns and no fare
                    // or surge is read, matching the hidden income group.
                    return;
                case 2:
                    break;
                default:
                    // Unknown modes show only the start slot.
                    return;
            }
            // destination and cancel trips both keep their end point in the destination columns
            times[2] = cursor.getLong(destinationTimeIndex);
            if (times[2] != 0) {
                odometers[2] = cursor.getFloat(destinationOdometerIndex);
                Date date = new Date(times[2]);
                odometerViews[2].setText(String.format(Locale.getDefault(), "%.1f %s", odometers[2], distanceUnit));
                timeViews[2].setText(timeFormat.format(date));
                dateViews[2].setText(dateFormat.format(date));
            }
            int fareIndex = cursor.getColumnIndex("trip_fare");
            int surgeIndex = cursor.getColumnIndex("trip_surge");

            // Scaling by 0.01 turns stored hundredths back into currency units, so 1250 becomes
            // 12.5, formatted in the default locale's currency.
            fare = 0.01f * cursor.getInt(fareIndex);
            surge = 0.01f * cursor.getInt(surgeIndex);
            // A zero fare shows as empty text, leaving the hint set by setStep visible.
            fareTextView.setText(fare == 0 ? "" :
                    NumberFormat.getCurrencyInstance().format(fare));
            // The surge group is only shown for a non-zero surge; the reset paths hide it.
            if (surge != 0) {
                surgeTextView.setText(NumberFormat.getCurrencyInstance().format(surge));
                surgeGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds the fixed groups and slot 0, wires the fare and surge taps, then picks the data source
     * from the activity intent's URI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trip_info, container, false);
        departureDestinationGroup = rootView.findViewById(R.id.departure_destination_group);
        cancelGroup = rootView.findViewById(R.id.cancel_group);
        homeGroup = rootView.findViewById(R.id.home_group);
        incomeGroup = rootView.findViewById(R.id.income_group);
        surgeGroup = rootView.findViewById(R.id.surge_group);
        odometerViews[0] = (TextView) rootView.findViewById(R.id.start_odometer_textview);
        timeViews[0] = (TextView) rootView.findViewById(R.id.start_time_textview);
        dateViews[0] = (TextView) rootView.findViewById(R.id.start_date_textview);
        odometerViews[0].setOnClickListener(odometerClickListener);
        timeViews[0].setOnClickListener(timeClickListener);
        dateViews[0].setOnClickListener(dateClickListener);
        fareTextView = (TextView) incomeGroup.findViewById(R.id.fare_textview);
        surgeTextView = (TextView) surgeGroup.findViewById(R.id.surge_textview);
        View.OnClickListener fareSurgeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fare and surge open only once step reaches the fare stage; setting selectedIndex
                // to 4 lets the dialog's OK advance the step only when step is exactly 4.
                if (step >= 4) {
                    selectedIndex = 4;
                    showFareDialog();
                }
            }
        };
        fareTextView.setOnClickListener(fareSurgeClickListener);
        surgeTextView.setOnClickListener(fareSurgeClickListener);

        Uri uri = getActivity().getIntent().getData();
        switch (uriMatcher.match(uri)) {
            case 101:
                // A period URI starts an empty trip in mode 0 at step 0; with time 0 setStart
                // writes no odometer text, so distanceUnit being read further down does not matter
                // here.
                setStart(0, 0, 0);
                break;
            case 201:
                tripUri = uri;
                // CursorLoader reads the row off the main thread; onLoadFinished then fills the
                // views.
                getActivity().getSupportLoaderManager().initLoader(1, null, this);
                break;
            default:
                break;
        }

        // Used by every odometer text written after this point.
        distanceUnit = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getString(getString(R.string.settings_distance_unit_key),
                        getString(R.string.settings_distance_unit_default));
        return rootView;
    }

    /**
     * Switches to another trip: values and views are cleared first, then restartLoader drops any
     * cursor for the old URI and loads the new one under the same id. The view must exist, since
     * resetFields writes to the fare and surge views.
     */
    public void setTripUri(Uri tripUri) {
        this.tripUri = tripUri;
        resetFields();
        getActivity().getSupportLoaderManager().restartLoader(1, null, this);
    }

    /**
     * Starts a fresh trip without the database: destroying loader 1 keeps a pending trip load from
     * overwriting it, and setMode runs before resetFields so the clear reaches the end-slot views
     * of the new mode. With a start time the step moves past the start: mode 0 to 1 for departure,
     * other modes to 2 as they have no departure slot. With time 0 the trip waits at step 0.
     */
    public void setStart(int mode, float odometer, long time) {
        getActivity().getSupportLoaderManager().destroyLoader(1);
        setMode(mode);
        resetFields();

        if (time != 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());

            odometers[0] = odometer;
            times[0] = time;
            Date date = new Date(time);
            odometerViews[0].setText(String.format(Locale.getDefault(), "%.1f %s", odometer, distanceUnit));
            timeViews[0].setText(timeFormat.format(date));
            dateViews[0].setText(dateFormat.format(date));
            if (mode == 0) {
                setStep(1);
            } else {
                setStep(2);
            }
        } else {
            setStep(0);
        }
    }

    /**
     * Stores the step and moves the click-here hint. Indices 0 to 2 are odometer slots, 3 has no
     * field, and 4 to 6 all map to the fare field, where the loop returns at the first index equal
     * to step. Example, step 2: slots 0 and 1 are cleared, slot 2 hinted, and the fare hint
     * cleared at 4, 5 and 6.
     */
    public void setStep(int step) {
        this.step = step;
        for (int index = 0; index <=6; index++) {
            if (index >= 4) { // fare/surge
                if (index == step) {
                    fareTextView.setHint(R.string.click_here);
                    return;
                }
                fareTextView.setHint("");
            } else if (index != 3) { // start/departure/end odometers
                // Slot entries are null until setMode has bound them, as slot 1 is outside mode 0.
                if (odometerViews[index] != null) {
                    if (index == step) {
                        odometerViews[index].setHint(R.string.click_here);
                    } else {
                        odometerViews[index].setHint("");
                    }
                }
            }
        }
    }

    /**
     * Binds slot 2, and in mode 0 also slot 1, to the views of the group the mode uses, shows that
     * group and hides the others; income shows for departure/destination and cancel but not home.
     * Modes 1 and 2 leave slot 1 bound as before, and an unknown mode changes no binding or
     * visibility.
     */
    public void setMode(int mode) {
        this.mode = mode;
        switch (mode) {
            case 0: // departure/destination
                odometerViews[1] = (TextView) departureDestinationGroup.findViewById(R.id.departure_odometer_textview);
                timeViews[1] = (TextView) departureDestinationGroup.findViewById(R.id.departure_time_textview);
                dateViews[1] = (TextView) departureDestinationGroup.findViewById(R.id.departure_date_textview);
                odometerViews[2] = (TextView) departureDestinationGroup.findViewById(R.id.destination_odometer_textview);
                timeViews[2] = (TextView) departureDestinationGroup.findViewById(R.id.destination_time_textview);
                dateViews[2] = (TextView) departureDestinationGroup.findViewById(R.id.destination_date_textview);
                odometerViews[1].setOnClickListener(odometerClickListener);
                timeViews[1].setOnClickListener(timeClickListener);
                dateViews[1].setOnClickListener(dateClickListener);
                departureDestinationGroup.setVisibility(View.VISIBLE);
                cancelGroup.setVisibility(View.GONE);
                homeGroup.setVisibility(View.GONE);
                incomeGroup.setVisibility(View.VISIBLE);
                break;
            case 2: // cancel
                odometerViews[2] = (TextView) cancelGroup.findViewById(R.id.cancel_odometer_textview);
                timeViews[2] = (TextView) cancelGroup.findViewById(R.id.cancel_time_textview);
                dateViews[2] = (TextView) cancelGroup.findViewById(R.id.cancel_date_textview);
                departureDestinationGroup.setVisibility(View.GONE);
                cancelGroup.setVisibility(View.VISIBLE);
                homeGroup.setVisibility(View.GONE);
                incomeGroup.setVisibility(View.VISIBLE);
                break;
            case 1: // home
                odometerViews[2] = (TextView) homeGroup.findViewById(R.id.home_odometer_textview);
                timeViews[2] = (TextView) homeGroup.findViewById(R.id.home_time_textview);
                dateViews[2] = (TextView) homeGroup.findViewById(R.id.home_date_textview);
                departureDestinationGroup.setVisibility(View.GONE);
                cancelGroup.setVisibility(View.GONE);
                homeGroup.setVisibility(View.VISIBLE);
                incomeGroup.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Set after the switch because each mode binds a different view to slot 2.
        odometerViews[2].setOnClickListener(odometerClickListener);
        timeViews[2].setOnClickListener(timeClickListener);
        dateViews[2].setOnClickListener(dateClickListener);
    }
    /**
     * Slot 2 is the end point in every mode, so these return the destination, home or cancel
     * reading alike.
     */
    public float getDestinationOdometer() {
        return odometers[2];
    }

    public long getDestinationTime() {
        return times[2];
    }

    public int getStep() {
        return step;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            listener = (TripInfoListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement TripInfoListener");
        }
    }

    /**
     * Clearing the listener drops the fragment's reference to the activity once detached.
     */
    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Empties all three slots and the fare and surge, both views and values, and hides the surge
     * group. The null check covers slot views not bound in the current mode; the value arrays are
     * zeroed either way.
     */
    private void resetFields() {
        for (int index = 0; index < 3; index++) {
            if (odometerViews[index] != null) {
                odometerViews[index].setText("");
                timeViews[index].setText("");
                dateViews[index].setText("");
            }
            odometers[index] = 0;
            times[index] = 0;
        }
        fareTextView.setText("");
        fare = 0;
        surgeTextView.setText("");
        surgeGroup.setVisibility(View.GONE);
        surge = 0;
    }

    /**
     * Opens the odometer dialog for the tapped slot, titled by which view it is; destination,
     * cancel and home all map to slot 2. Only the current step or an earlier slot opens: at step 1
     * in mode 0, tapping destination gives 2 > 1 and nothing happens, while at step 4 every slot
     * can be edited. An unmatched id leaves selectedIndex as it was.
     */
    public void onOdometerClick(View v) {
        String title = "";
        switch (v.getId()) {
            case R.id.start_odometer_textview:
                selectedIndex = 0;
                title = getString(R.string.info_text_start);
                break;
            case R.id.departure_odometer_textview:
                selectedIndex = 1;
                title = getString(R.string.info_text_pickup);
                break;
            case R.id.destination_odometer_textview:
                selectedIndex = 2;
                title = getString(R.string.info_text_destination);
                break;
            case R.id.cancel_odometer_textview:
                selectedIndex = 2;
                title = getString(R.string.info_text_cancel);
                break;
            case R.id.home_odometer_textview:
                selectedIndex = 2;
                title = getString(R.string.info_text_home);
                break;
        }
        if (selectedIndex <= step) {
            showOdometerDialog(title);
        }
    }

    /**
     * Start maps to slot 0 and departure to 1; every other date view (destination, cancel, home)
     * falls to slot 2.
     */
    public void onDateClick(View v) {
        switch (v.getId()) {
            case R.id.start_date_textview:
                selectedIndex = 0;
                break;
            case R.id.departure_date_textview:
                selectedIndex = 1;
                break;
            default:
                selectedIndex = 2;
                break;
        }
        if (times[selectedIndex] != 0) { // date must be known
            // The picker is seeded with the slot's timestamp and has this fragment as target;
            // onDateSet then merges the picked day with the existing time of day.
            DialogFragment dialog =
                    DatePickerFragment.newInstance(times[selectedIndex]);
            dialog.setTargetFragment(this, 0);
            dialog.show(getActivity().getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * Same slot mapping as onDateClick; the time picker likewise opens only for a slot that has a
     * timestamp.
     */
    public void onTimeClick(View v) {
        switch (v.getId()) {
            case R.id.start_time_textview:
                selectedIndex = 0;
                break;
            case R.id.departure_time_textview:
                selectedIndex = 1;
                break;
            default:
                selectedIndex = 2;
                break;
        }
        if (times[selectedIndex] != 0) { // time must be known
            DialogFragment dialog =
                    TimePickerFragment.newInstance(times[selectedIndex]);
            dialog.setTargetFragment(this, 0);
            dialog.show(getActivity().getSupportFragmentManager(), "timePicker");
        }
    }

    /**
     * Keeps the slot's day and replaces hour and minute by formatting the day, appending the
     * picked time and parsing the string in the default locale and time zone. A slot at 9:05:42
     * picked to 17:30 becomes that day at 17:30:00, as seconds and milliseconds are not in the
     * string. Only the time view is rewritten.
     */
    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy ", Locale.getDefault());
        Date date = new Date(times[selectedIndex]);
        SimpleDateFormat parseFormat = new SimpleDateFormat("d MMM yyyy H:mm", Locale.getDefault());
        String dateString = dateFormat.format(date) + hour + ":" + minute;
        try {
            Date newTime = parseFormat.parse(dateString);
            SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
            timeViews[selectedIndex].setText(timeFormat.format(newTime));
            times[selectedIndex] = newTime.getTime();
            // Reported only after a successful parse; on ParseException the slot, its view and the
            // listener are left untouched.
            listener.onTimeSaved(selectedIndex, mode, times[selectedIndex]);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the slot's time of day and replaces the day. DatePicker months start at 0, hence month
     * + 1: day 3, month 0 builds "3 1 ", then the year and " 9:05", parsed with the numeric month
     * pattern. Seconds are dropped as in onTimeSet.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        SimpleDateFormat timeFormat = new SimpleDateFormat(" H:mm", Locale.getDefault());
        Date date = new Date(times[selectedIndex]);
        SimpleDateFormat parseFormat = new SimpleDateFormat("d M yyyy H:mm", Locale.getDefault());
        String dateString = dayOfMonth + " " + (month + 1) + " " + year + timeFormat.format(date);
        try {
            Date newTime = parseFormat.parse(dateString);
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
            dateViews[selectedIndex].setText(dateFormat.format(newTime));
            times[selectedIndex] = newTime.getTime();
            listener.onTimeSaved(selectedIndex, mode, times[selectedIndex]);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a number typed in a dialog. Text that is not a number, such as a lone separator, gives
     * the fallback.
     */
    private static float parseOr(String text, float fallback) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Shows an odometer input for selectedIndex, prefilled only when the slot holds a positive
     * reading.
     */
    private void showOdometerDialog(String title) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_odometer, null);
        final EditText odometerEdit = (EditText) dialogView.findViewById(R.id.dialog_odometer_edittext);
        if (odometers[selectedIndex] > 0) {
            String odometerText = String.valueOf(odometers[selectedIndex]);
            odometerEdit.setText(odometerText);
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        final android.support.v7.app.AlertDialog alertDialog = builder
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String odometerText = odometerEdit.getText().toString();
                        float odometer;
                        // An empty field saves 0. Text that is not a number, such as a lone
                        // separator, keeps the slot's value.
                        if (odometerText.isEmpty()) {
                            odometer = 0;
                        } else {
                            // Float.parseFloat takes only a dot as decimal separator, so text like
                            // 12,5 also keeps the slot's value.
                            odometer = parseOr(odometerText, odometers[selectedIndex]);
                        }

                        odometerViews[selectedIndex].setText(String.format(
                                Locale.getDefault(), "%.1f %s", odometer, distanceUnit));
                        odometers[selectedIndex] = odometer;
                        // time stays 0 when the slot already had a timestamp, so the listener gets
                        // 0 then; a slot without one is stamped with the current time, shown and
                        // reported.
                        long time = 0;
                        if (times[selectedIndex] == 0) {
                            time = System.currentTimeMillis();
                            Date date = new Date(time);
                            SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
                            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
                            times[selectedIndex] = time;
                            timeViews[selectedIndex].setText(timeFormat.format(date));
                            dateViews[selectedIndex].setText(dateFormat.format(date));
                        }
                        listener.onOdometerSaved(selectedIndex, mode, odometer, time);
                        // The step advances only when the edited slot is the current step; editing
                        // an earlier slot leaves it. Mode 0 goes 0, 1, 2, then 4, skipping 3; home
                        // goes 0, 2, then 5, past the fare stage; cancel goes 0, 2, then 4.
                        if (selectedIndex == step) {
                            switch (mode) {
                                case 0: // departure/destination
                                    if (selectedIndex < 2) {
                                        setStep(step + 1);
                                        listener.onStepChanged(step);
                                    } else if (selectedIndex == 2) {
                                        setStep(4);
                                        listener.onStepChanged(step);
                                    }
                                    break;
                                case 1: // home
                                    if (selectedIndex == 0) {
                                        setStep(2);
                                        listener.onStepChanged(step);
                                    } else if (selectedIndex == 2) {
                                        setStep(5);
                                        listener.onStepChanged(step);
                                    }
                                    break;
                                case 2: // cancel
                                    if (selectedIndex == 0) {
                                        setStep(2);
                                        listener.onStepChanged(step);
                                    } else if (selectedIndex == 2) {
                                        setStep(4);
                                        listener.onStepChanged(step);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                })
                .create();
        // The keyboard opens with the dialog.
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
        // Done on the keyboard presses OK; returning false leaves the editor's own handling of the
        // action in place.
        odometerEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId== EditorInfo.IME_ACTION_DONE){
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
                return false;
            }
        });
    }

    /**
     * Labels and hints use the default locale's currency, so both inputs hint a zero amount in
     * that currency.
     */
    private void showFareDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_fare, null);
        TextView tv = (TextView) dialogView.findViewById(R.id.dialog_fare_textview);
        TextView surgeTv = (TextView) dialogView.findViewById(R.id.dialog_surge_textview);

        final NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        tv.setText(getActivity().getString(R.string.dialog_text_fare,
                numberFormat.getCurrency().getSymbol()));
        surgeTv.setText(getActivity().getString(R.string.dialog_text_surge,
                numberFormat.getCurrency().getSymbol()));
        final EditText fareEdit = (EditText) dialogView.findViewById(
                R.id.dialog_fare_edittext);
        final EditText surgeEdit = (EditText) dialogView.findViewById(
                R.id.dialog_surge_edittext);
        fareEdit.setHint(numberFormat.format(0));
        surgeEdit.setHint(numberFormat.format(0));

        // Prefilled only with positive values, as plain float text such as 12.5 rather than
        // currency text.
        if (fare > 0) {
            fareEdit.setText(String.valueOf(fare));
        }
        if (surge > 0) {
            surgeEdit.setText(String.valueOf(surge));
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        final android.support.v7.app.AlertDialog alertDialog = builder
                .setTitle(R.string.dialog_title_fare)
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String fareString = fareEdit.getText().toString();
                                float fare;
                                // An empty field saves 0 and text parseOr cannot read keeps the
                                // current fare; surge follows the same rule below.
                                if (fareString.isEmpty()) {
                                    fare = 0;
                                } else {
                                    fare = parseOr(fareString, TripInfoFragment.this.fare);
                                }
                                // Unlike onLoadFinished, a zero fare here is shown as a formatted
                                // zero amount.
                                fareTextView.setText(
                                        NumberFormat.getCurrencyInstance().format(fare));
                                TripInfoFragment.this.fare = fare;
                                String surgeString = surgeEdit.getText().toString();
                                float surge;
                                if (surgeString.isEmpty()) {
                                    surge = 0;
                                } else {
                                    surge = parseOr(surgeString, TripInfoFragment.this.surge);
                                }
                                surgeTextView.setText(
                                        NumberFormat.getCurrencyInstance().format(surge));
                                TripInfoFragment.this.surge = surge;
                                // A zero surge leaves the surge group's visibility as it was.
                                if (surge != 0) {
                                    surgeGroup.setVisibility(View.VISIBLE);
                                }
                                listener.onFareSaved(fare, surge);
                                // selectedIndex is 4 when opened from the fare tap, so only step 4
                                // advances, to 5; a fare edited at a later step keeps the step.
                                if (selectedIndex == step) {
                                    setStep(5);
                                    listener.onStepChanged(step);
                                }
                            }
                        }).create();
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
        // Done on the surge field, the last input, presses OK.
        surgeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId== EditorInfo.IME_ACTION_DONE){
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
                return false;
            }
        });
    }

    /**
     * Empties slot 1, whose views are bound by setMode in mode 0; zeroing the time closes its
     * pickers and makes the next odometer save stamp the current time.
     */
    public void clearDeparture() {
        odometerViews[1].setText("");
        timeViews[1].setText("");
        dateViews[1].setText("");
        odometers[1] = 0;
        times[1] = 0;
    }

    /**
     * Empties slot 2 in whichever group the current mode bound, with the same zero-time effect as
     * clearDeparture.
     */
    public void clearDestination() {
        odometerViews[2].setText("");
        timeViews[2].setText("");
        dateViews[2].setText("");
        odometers[2] = 0;
        times[2] = 0;
    }

    /**
     * Callbacks to the host. stage is the slot index 0 to 2; onOdometerSaved gets an odometerTime
     * of 0 when the slot already had a time, otherwise the stamp just assigned.
     */
    public interface TripInfoListener {
        void onTripStateChanged(int step, int mode, boolean isFirst);
        void onStepChanged(int step);
        void onOdometerSaved(int stage, int mode, float odometer, long odometerTime);
        void onTimeSaved(int stage, int mode, long time);
        void onFareSaved(float fare, float surge);
    }
}
