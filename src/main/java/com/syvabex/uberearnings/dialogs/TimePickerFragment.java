/*
 * Shows a 24-hour time picker dialog preset to the hour and minute of a millisecond timestamp, and
 * reports the chosen time to the fragment that launched it. newInstance stores the timestamp under
 * "time" in the arguments bundle. onAttach keeps the activity as the dialog's context and casts
 * the target fragment to OnTimeSetListener, so setTargetFragment must be called first.
 * onCreateDialog then reads the timestamp and builds the dialog.
 */
package com.syvabex.uberearnings.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class TimePickerFragment extends DialogFragment {

    /**
     * Receives the picked hour and minute; it is the target fragment itself.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener;

    private Context context;

    public static TimePickerFragment newInstance(long time) {
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putLong("time", time);
        fragment.setArguments(args);
        return fragment;
    }

    // Keep the context and the time listener when attached
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.context = context;
        try {
            timeSetListener = (TimePickerDialog.OnTimeSetListener) getTargetFragment();
        } catch (ClassCastException e) {
            // Rethrown with the target fragment's description so a misconfigured caller can be
            // identified.
            throw new ClassCastException(getTargetFragment().toString()
                    + " must implement OnTimeSetListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        long initialTime = getArguments().getLong("time");

        // Use the given time as the default time in the picker
        Date date = new Date(initialTime);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // HOUR_OF_DAY gives 0 to 23, which matches the 24-hour flag below; for example, 3:45 PM
        // local time yields hour 15 and minute 45, and seconds are dropped.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog (24 hour view) and return it
        return new TimePickerDialog(context, timeSetListener, hour, minute, true);
    }
}
