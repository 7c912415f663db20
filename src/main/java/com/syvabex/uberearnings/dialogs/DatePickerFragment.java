/*
 * Shows a date picker dialog preset to a millisecond timestamp and reports the chosen date to the
 * fragment that launched it. newInstance stores the timestamp in the arguments bundle, and
 * onCreateDialog reads it back and splits it into year, month and day. Between those steps,
 * onAttach keeps the activity as the dialog's context and takes the target fragment as the
 * listener. A caller must therefore call setTargetFragment before the dialog is attached.
 */
package com.syvabex.uberearnings.dialogs;

import android.app.DatePickerDialog;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment {

    /**
     * Receives the picked date; it is the target fragment itself, cast in onAttach.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener;

    private Context context;

    /**
     * The timestamp goes in the arguments so it survives fragment recreation; onCreateDialog reads
     * the same "time" key.
     */
    public static DatePickerFragment newInstance(long time) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putLong("time", time);
        fragment.setArguments(args);
        return fragment;
    }

    // Keep the context and the date listener when attached
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.context = context;
        try {
            dateSetListener = (DatePickerDialog.OnDateSetListener) getTargetFragment();
        } catch (ClassCastException e) {
            // Rethrown with the target fragment's description so a misconfigured caller can be
            // identified.
            throw new ClassCastException(getTargetFragment().toString()
                    + " must implement OnDateSetListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        long initialTime = getArguments().getLong("time");

        // Use the given time as the default date in the picker
        Date date = new Date(initialTime);
        // Calendar.getInstance uses the device's default time zone, so the preset day is the local
        // day of the timestamp.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0), the same convention DatePickerDialog
        // expects, so it is passed unchanged.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(context, dateSetListener, year, month, day);
    }
}
