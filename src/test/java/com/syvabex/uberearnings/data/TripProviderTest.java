/*
 * Tests the app's content provider through the Robolectric application's ContentResolver, using
 * only the URIs in TripContract for periods, trips and basic trip info. One helper builds a period
 * from its start time. Another builds a trip and a basic_trip_info row that points at both that
 * trip and its period, so the delete test can watch all three tables shrink together. The counts
 * assume each test starts with empty tables. The tests cover inserting, updating by row URI or by
 * selection, deletes that reach a period's trips, MIME types, and the errors for URIs the provider
 * refuses.
 */
package com.syvabex.uberearnings.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripProviderTest {

    /**
     * Fetched again before every test, so each test reaches the provider of that test's
     * application.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Returns the provider's URI for the new row; insertTrip later reads the row id from that
     * URI's last path segment.
     */
    private Uri insertPeriod(long initialTime) {
        ContentValues values = new ContentValues();
        values.put("period_initial_time", initialTime);
        return resolver.insert(TripContract.PeriodContract.contentUri, values);
    }

    /**
     * Both inserts must succeed, since parseId on a null trip URI fails. The info row repeats
     * period_id, so it is tied to the same period as its trip.
     */
    private Uri insertTrip(Uri periodUri, int tripNumber) {
        ContentValues trip = new ContentValues();
        trip.put("period_id", ContentUris.parseId(periodUri));
        trip.put("trip_number", tripNumber);
        Uri tripUri = resolver.insert(TripContract.TripTableContract.contentUri, trip);
        ContentValues info = new ContentValues();
        info.put("trip_id", ContentUris.parseId(tripUri));
        info.put("period_id", ContentUris.parseId(periodUri));
        resolver.insert(TripContract.BasicTripInfoContract.contentUri, info);
        return tripUri;
    }

    /**
     * With no args the varargs array is empty, not null. The cursor is closed before returning, so
     * callers only get the count.
     */
    private int count(Uri uri, String selection, String... args) {
        Cursor cursor = resolver.query(uri, null, selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void insertsQueriesAndUpdatesRowsByTableAndById() {
        Uri first = insertPeriod(1000);
        Uri second = insertPeriod(2000);
        assertEquals(2, count(TripContract.PeriodContract.contentUri, null));

        // A new period starts in progress, with the defaults of its table
        Cursor cursor = resolver.query(second, null, null, null, null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getCount());
        assertEquals(2000, cursor.getLong(cursor.getColumnIndex("period_initial_time")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("period_in_progress")));
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("period_earnings", 12.5f);
        // A row URI limits the update to that row, hence 1 with no selection.
        assertEquals(1, resolver.update(first, values, null, null));
        // The selection argument is the text 12.5. 12.5f is exact in binary, so the stored float
        // compares equal to it.
        assertEquals(1, count(TripContract.PeriodContract.contentUri, "period_earnings=?", "12.5"));

        Uri trip = insertTrip(first, 1);
        values = new ContentValues();
        values.put("trip_fare", 1250);
        assertEquals(1, resolver.update(trip, values, null, null));
        assertEquals(1, count(trip, null));

        // basic_trip_info is updated through its table with the caller's selection
        values = new ContentValues();
        values.put("basic_trip_info_earnings", 7.75f);
        assertEquals(1, resolver.update(TripContract.BasicTripInfoContract.contentUri, values,
                "trip_id=?", new String[]{String.valueOf(ContentUris.parseId(trip))}));
        // This test has only one basic_trip_info row, so the table's first row is the one just
        // updated.
        cursor = resolver.query(TripContract.BasicTripInfoContract.contentUri, null, null, null, null);
        cursor.moveToFirst();
        // The defaults -1 and 1 were never written by insertTrip. A tolerance of 0 demands exact
        // floats.
        assertEquals(-1, cursor.getFloat(cursor.getColumnIndex("basic_trip_info_pickup_odo")), 0);
        assertEquals(1, cursor.getFloat(cursor.getColumnIndex("basic_trip_info_multiplier")), 0);
        assertEquals(7.75f, cursor.getFloat(cursor.getColumnIndex("basic_trip_info_earnings")), 0);
        cursor.close();

        // Empty values change nothing, even on a URI that takes no update
        assertEquals(0, resolver.update(TripContract.TripTableContract.contentUri, new ContentValues(), null, null));
    }

    @Test
    public void deletingAPeriodTakesItsTripsAndDeletingAllTakesEverything() {
        Uri kept = insertPeriod(1000);
        Uri deleted = insertPeriod(2000);
        insertTrip(kept, 1);
        insertTrip(deleted, 1);
        insertTrip(deleted, 2);

        // Deleting the row URI removes one period, and its two trips and their info rows go with
        // it. Only the kept period's single trip and info row remain.
        assertEquals(1, resolver.delete(deleted, null, null));
        assertEquals(1, count(TripContract.PeriodContract.contentUri, null));
        assertEquals(1, count(TripContract.TripTableContract.contentUri, null));
        assertEquals(1, count(TripContract.BasicTripInfoContract.contentUri, null));
        // The surviving trip belongs to kept, so the delete did not reach other periods.
        assertEquals(1, count(TripContract.TripTableContract.contentUri, "period_id=?",
                String.valueOf(ContentUris.parseId(kept))));

        Uri other = insertPeriod(3000);
        insertTrip(other, 1);
        // A selection on the table URI works the same way: the 3000 period and its trip go, while
        // the earlier survivors stay.
        assertEquals(1, resolver.delete(TripContract.PeriodContract.contentUri, "period_initial_time=?",
                new String[]{"3000"}));
        assertEquals(1, count(TripContract.PeriodContract.contentUri, null));
        assertEquals(1, count(TripContract.TripTableContract.contentUri, null));
        assertEquals(1, count(TripContract.BasicTripInfoContract.contentUri, null));

        // With no selection every remaining period is deleted. Only one was left, hence the return
        // of 1, and the trip and info tables empty with it.
        assertEquals(1, resolver.delete(TripContract.PeriodContract.contentUri, null, null));
        assertEquals(0, count(TripContract.PeriodContract.contentUri, null));
        assertEquals(0, count(TripContract.TripTableContract.contentUri, null));
        assertEquals(0, count(TripContract.BasicTripInfoContract.contentUri, null));
    }

    @Test
    public void givesTypesAndRejectsUnknownOrUnsupportedUris() {
        // Row 3 need not exist: getType is expected to answer from the URI's shape, dir for a
        // table and item for a row.
        Uri period = ContentUris.withAppendedId(TripContract.PeriodContract.contentUri, 3);
        assertEquals("vnd.android.cursor.dir/com.syvabex.uberearnings/period",
                resolver.getType(TripContract.PeriodContract.contentUri));
        assertEquals("vnd.android.cursor.item/com.syvabex.uberearnings/period", resolver.getType(period));
        assertEquals("vnd.android.cursor.dir/com.syvabex.uberearnings/trip",
                resolver.getType(TripContract.TripTableContract.contentUri));
        assertEquals("vnd.android.cursor.item/com.syvabex.uberearnings/basic_trip_info",
                resolver.getType(ContentUris.withAppendedId(TripContract.BasicTripInfoContract.contentUri, 3)));

        Uri unknown = Uri.parse("content://com.syvabex.uberearnings/unknown");
        try {
            resolver.query(unknown, null, null, null, null);
            fail("query of an unknown URI");
        } catch (IllegalArgumentException expected) {
        }
        // Inserting into a row URI is refused, and so is deleting from the trip table directly.
        try {
            resolver.insert(period, new ContentValues());
            fail("insert on a row URI");
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.delete(TripContract.TripTableContract.contentUri, null, null);
            fail("trips are deleted only through their period");
        } catch (IllegalArgumentException expected) {
        }
        // Unlike the other calls, getType reports an unknown URI with IllegalStateException rather
        // than IllegalArgumentException.
        try {
            resolver.getType(unknown);
            fail("type of an unknown URI");
        } catch (IllegalStateException expected) {
        }
        // A failed insert (period_id is NOT NULL) gives no URI
        assertNull(resolver.insert(TripContract.TripTableContract.contentUri, new ContentValues()));
    }
}
