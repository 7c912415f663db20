package com.syvabex.uberearnings.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * This class is meant to be a contentProvider. It should be used a layer to access and manipulate the data from the database
 *
 */
public class TripProvider extends ContentProvider{
    /**
     * Used as the tag for every error logged by this provider.
     */
    public static final String logTag = TripProvider.class.getSimpleName();
    private TripDatabaseHelper dbHelper;
    /**
     * Unmatched URIs map to NO_MATCH, which falls into the default branch of each switch and
     * throws.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // Match codes: 1xx period, 2xx trip, 3xx basic trip info; x00 is the whole table, x01 a single row
    static {
        // The authority must equal the one in TripContract's base URI or no contract URI will
        // match here.
        uriMatcher.addURI("com.syvabex.uberearnings", "period", 100);
        uriMatcher.addURI("com.syvabex.uberearnings", "period/#", 101);
        uriMatcher.addURI("com.syvabex.uberearnings", "trip", 200);
        uriMatcher.addURI("com.syvabex.uberearnings", "trip/#", 201);
        uriMatcher.addURI("com.syvabex.uberearnings", "basic_trip_info", 300);
        uriMatcher.addURI("com.syvabex.uberearnings", "basic_trip_info/#", 301);

    }

    /**
     * Updates the rows of the period table that match the given selection.
     * @param values ContentValues to be updated
     * @param selection the WHERE clause of the update
     * @param selectionArgs the arguments of the selection
     * @return The number of rows affected
     */
    private int updatePeriod(ContentValues values, String selection, String [] selectionArgs){
        // Callers pass an ID-only selection built from the URI, so at most one period row changes.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated = db.update("period", values, selection, selectionArgs);
        return rowsUpdated;
    }

    /**
     * Inserts a new row with values of the ContentValues provided as argument
     * @param uri The original URI
     * @param values The ContentValues from which the insert will be performed
     * @return The URI of the row inserted, null in case of failure.
     */
    private Uri insertPeriod(Uri uri, ContentValues values){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // SQLite returns -1 on failure; the caller then gets null instead of a row URI and no
        // observers are notified.
        long _id = db.insert("period", null, values);
        if (_id == -1)
            Log.e(logTag, "Failed to insert row for " + uri);
        else
            getContext().getContentResolver().notifyChange(uri, null);
        return (_id == -1)? null : ContentUris.withAppendedId(uri, _id);
    }

    /**
     * Whenever a period is deleted, all its associated
     * trips need to be deleted.
     * @param _id The ID of the period whose trips want to be deleted
     * @param db A database object from which the deletions will be performed
     */
    private void deleteTripsOfPeriod (long _id, SQLiteDatabase db){
        // The ID is bound as an argument rather than concatenated into the SQL text.
        String [] selectionArgs = new String[] {String.valueOf(_id)}; // this will be used to prevent SQL injection
        String selection = "period_id=?";
        // Both child tables carry period_id, so the same selection works for each; they are
        // removed before the period itself.
        db.delete("trip", selection, selectionArgs);
        db.delete("basic_trip_info", selection, selectionArgs);
    }

    private int updateTrip(ContentValues values, String selection, String [] selectionArgs){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowAffected = db.update("trip", values, selection, selectionArgs);
        return rowAffected;
    }

    private Uri insertTrip(Uri uri, ContentValues values){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Same contract as insertPeriod: -1 means failure and yields a null URI.
        long _id = db.insert("trip", null, values);
        if (_id == -1)
            Log.e(logTag, "Failed to insert row for " + uri);
        else
            getContext().getContentResolver().notifyChange(uri, null);
        return (_id == -1)? null : ContentUris.withAppendedId(uri, _id);
    }

    private int updateBasicTripInfo(ContentValues values, String selection, String [] selectionArgs){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowAffected = db.update("basic_trip_info", values, selection, selectionArgs);
        return rowAffected;
    }

    private Uri insertBasicTripInfo(Uri uri, ContentValues values){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Same contract as insertPeriod: -1 means failure and yields a null URI.
        long _id = db.insert("basic_trip_info", null, values);
        if (_id == -1)
            Log.e(logTag, "Failed to insert row for " + uri);
        else
            getContext().getContentResolver().notifyChange(uri, null);
        return (_id == -1)? null : ContentUris.withAppendedId(uri, _id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only period URIs accept deletion; trip and basic_trip_info URIs throw, so children go
        // only through their period.
        switch (uriMatcher.match(uri)){
            case 100:
                // The caller's selection picks the periods; a null selection removes them all.
                rowsDeleted = db.delete("period", selection, selectionArgs);
                // The associated trips, those whose period is gone, are removed
                String orphaned = "period_id NOT IN (SELECT _id FROM period)";
                db.delete("trip", orphaned, null);
                // rowsDeleted counts periods only, not the child rows removed with them.
                db.delete("basic_trip_info", orphaned, null);
                break;
            case 101:
                // parseId reads the last path segment, e.g. 4 from .../period/4.
                long periodId = ContentUris.parseId(uri);
                // The associated trips are removed
                deleteTripsOfPeriod(periodId, db );
                // The period itself is deleted
                rowsDeleted = db.delete("period", BaseColumns._ID + "=?",
                        new String[] {String.valueOf(periodId)});
                break;
            default:
                throw new IllegalArgumentException("Deletion is not supported for "+ uri);
        }
        // Observers are notified only on the period URI, and only when at least one period row
        // went away.
        if (rowsDeleted > 0) // if an actual deletion took place
            getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        String type;
        switch (match){
            case 100:
                type = "vnd.android.cursor.dir/com.syvabex.uberearnings/period";
                break;
            case 101:
                type = "vnd.android.cursor.item/com.syvabex.uberearnings/period";
                break;
            case 200:
                type = "vnd.android.cursor.dir/com.syvabex.uberearnings/trip";
                break;
            case 201:
                type = "vnd.android.cursor.item/com.syvabex.uberearnings/trip";
                break;
            case 300:
                type = "vnd.android.cursor.dir/com.syvabex.uberearnings/basic_trip_info";
                break;
            case 301:
                type = "vnd.android.cursor.item/com.syvabex.uberearnings/basic_trip_info";
                break;
            default:
                // Unlike insert, query and delete, an unknown URI here raises
                // IllegalStateException.
                throw new IllegalStateException("Unknown URI"+ uri+ " with match "+ match);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnedUri;
        int match = uriMatcher.match(uri);
        // Only whole-table URIs accept inserts; a URI with an ID appended throws.
        switch (match){
            case 100:
                returnedUri = this.insertPeriod(uri, values);
                break;
            case 200:
                returnedUri = this.insertTrip(uri, values);
                break;
            case 300:
                returnedUri = this.insertBasicTripInfo(uri, values);
                break;
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }
        return returnedUri;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here; the database file is opened lazily by the first
        // get*Database call.
        dbHelper = new TripDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;
        switch (uriMatcher.match(uri)){
            case 100:
                cursor = db.query("period", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 101:
                // For single-row URIs the caller's selection and arguments are replaced by the ID
                // taken from the URI.
                selection = BaseColumns._ID + "=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query("period", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 200:
                cursor = db.query("trip", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 201:
                selection = BaseColumns._ID + "=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query("trip", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 300:
                cursor = db.query("basic_trip_info", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 301:
                selection = BaseColumns._ID + "=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query("basic_trip_info", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }
        // Lets the cursor refresh when notifyChange is later fired on this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowAffected = 0;
        // Empty values skip the switch entirely, so even an unsupported URI returns 0 without
        // throwing.
        if (values.size() != 0)
            switch (uriMatcher.match(uri)){
                // Periods and trips update by ID only; basic trip info updates by the caller's
                // selection on the table URI.
                case 101:
                    rowAffected = this.updatePeriod(values, BaseColumns._ID + "=?",
                            new String[] {String.valueOf(ContentUris.parseId(uri))});
                    break;
                case 201:
                    rowAffected = this.updateTrip(values, BaseColumns._ID + "=?",
                            new String[] {String.valueOf(ContentUris.parseId(uri))});
                    break;
                case 300:
                    rowAffected = this.updateBasicTripInfo(values, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Update is not supported for "+ uri);
            }
        // Observers are notified only when at least one row actually changed.
        if (rowAffected > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return rowAffected;
    }
}
