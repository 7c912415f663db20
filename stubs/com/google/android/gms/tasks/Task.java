// Stand-in for Google Play services' Task: the result of an asynchronous operation, reported to
// listeners on the main thread. Not the real library.
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<T> {

    /** Whether the task completed without an exception (false while it is still running). */
    public abstract boolean isSuccessful();

    /** The exception the task failed with, or null. */
    public abstract Exception getException();

    /**
     * Calls the listener on the main thread once the task is complete (posted if it already is).
     * The call is skipped if the activity is finishing or destroyed by then.
     */
    public abstract Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener);
}
