package com.syvabex.uberearnings;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.syvabex.uberearnings.data.TripContract;

import java.util.concurrent.Callable;

/**
 * Rows written through TripProvider as the app writes them, and a wait for the loaders.
 */
public final class TestData {

    /**
     * Milliseconds.
     */
    static final long HOUR = 3600000L;
    static final long DAY = 24 * HOUR;

    private TestData() {
    }

    /**
     * A period row; a finalTime of 0 leaves the period in progress.
     */
    public static Uri period(ContentResolver resolver, long initialTime, long finalTime, float initialOdo,
                      float finalOdo, float earnings, float earningPerHour, int trips) {
        ContentValues values = new ContentValues();
        // The in-progress flag follows finalTime: only 0 gives 1.
        values.put("period_in_progress", finalTime == 0 ? 1 : 0);
        values.put("period_initial_time", initialTime);
        values.put("period_final_time", finalTime);
        values.put("period_initial_odo", initialOdo);
        values.put("period_final_odo", finalOdo);
        values.put("period_earnings", earnings);
        values.put("period_earning_per_hour", earningPerHour);
        values.put("period_number_of_trips", trips);
        // Every period gets 10 km/l at 1.5 a litre and a 25% fee. That is 0.15 of fuel per km,
        // which the tests' worked numbers rely on.
        values.put("period_fuel_consumption", 10f);
        values.put("period_fuel_cost", 1.5f);
        values.put("period_uber_fee", 25);
        return resolver.insert(TripContract.PeriodContract.contentUri, values);
    }

    /**
     * Idles the main looper, in a short bounded loop, until the condition holds (loaders run on a
     * background thread).
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 100 rounds with 20 ms sleeps, roughly two seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The sleep gives the loader's background thread time to finish before the looper is
            // idled again.
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }
}
