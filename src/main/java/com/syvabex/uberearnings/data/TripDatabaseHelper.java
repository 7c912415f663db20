/*
 * Creates and migrates the SQLite file trip.db that TripProvider reads and writes. onCreate builds
 * the period, trip and basic_trip_info tables at the current schema, while onUpgrade adds to
 * existing databases only what older versions lack. Trip and basic_trip_info rows point to their
 * period through period_id, which TripProvider uses to remove child rows when periods are deleted;
 * no foreign key enforces that link.
 */
package com.syvabex.uberearnings.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * This class should never be used directly. It should only be accessible through TripProvider
 */
public class TripDatabaseHelper extends SQLiteOpenHelper {

    public TripDatabaseHelper(Context context){
        // Version 9 is the schema onCreate builds; raising it makes SQLiteOpenHelper call
        // onUpgrade on existing databases, so any new column must be added in both methods.
        super(context, "trip.db", null, 9);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String createPeriodTable, createTripTable, createBasicTripInfoTable;


        // period_in_progress defaults to 1, so an inserted period starts in progress unless the
        // caller sets it, and the totals and counts default to 0 until filled in.
        createPeriodTable = "CREATE TABLE period(" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "period_in_progress INTEGER DEFAULT 1, " +
                "period_initial_time INTEGER, " +
                "period_final_time INTEGER, " +
                "period_initial_odo REAL, " +
                "period_final_odo REAL, " +
                "period_earnings REAL, " +
                "period_earning_per_hour REAL DEFAULT 0, " +
                "period_number_of_trips INTEGER DEFAULT 0, " +
                "period_fuel_consumption REAL DEFAULT 0, " +
                "period_fuel_cost REAL DEFAULT 0, " +
                "period_uber_fee INTEGER DEFAULT 0" +
                ");";

        createTripTable = "CREATE TABLE trip(" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "period_id INTEGER NOT NULL, " +
                "trip_number INTEGER, " +
                "step INTEGER, " +
                "mode INTEGER DEFAULT 0, " +
                "trip_start_time INTEGER, " +
                "trip_departure_time INTEGER, " +
                "trip_destination_time INTEGER, " +
                "trip_home_time INTEGER, " +
                "trip_start_odometer REAL, " +
                "trip_departure_odometer REAL, " +
                "trip_destination_odometer REAL, " +
                "trip_home_odometer REAL, " +
                "trip_fare INTEGER DEFAULT 0, " +
                "trip_surge INTEGER DEFAULT 0, " +
                "trip_fuel_consumption REAL DEFAULT 0, " +
                "trip_fuel_cost REAL DEFAULT 0, " +
                "trip_uber_fee INTEGER DEFAULT 0" +
                ");";

        // The two pickup columns must keep the same types and defaults as the ones onUpgrade adds,
        // including -1 for the pickup odometer, or fresh and upgraded databases will differ.
        createBasicTripInfoTable = "CREATE TABLE basic_trip_info(" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "trip_id INTEGER NOT NULL, " +
                "period_id INTEGER NOT NULL, " +
                "basic_trip_info_trip_number INTEGER, " +
                "basic_trip_info_mode INTEGER DEFAULT 0, " +
                "basic_trip_info_start_time INTEGER, " +
                "basic_trip_info_pickup_time INTEGER, " +
                "basic_trip_info_final_time INTEGER, " +
                "basic_trip_info_start_odo REAL, " +
                "basic_trip_info_pickup_odo REAL DEFAULT -1, " +
                "basic_trip_info_final_odo REAL, " +
                "basic_trip_info_multiplier REAL DEFAULT 1, " +
                "basic_trip_info_earnings REAL, " +
                "basic_trip_info_earning_per_hour REAL DEFAULT 0" +
                ");";
        // execSQL runs one statement per call, so each table is created separately; onCreate runs
        // only when trip.db does not exist yet.
        sqLiteDatabase.execSQL(createPeriodTable);
        sqLiteDatabase.execSQL(createTripTable);
        sqLiteDatabase.execSQL(createBasicTripInfoTable);



    }


    /**
     * Each block is guarded by the version that introduced it, so a database several versions
     * behind runs every block it missed; for example, upgrading from 8 runs this one, and the
     * existing rows get a NULL pickup time and a pickup odometer of -1 from the column defaults.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // for version 9
        if (oldVersion < 9){
            // SQLite's ALTER TABLE adds one column per statement, hence two calls.
            sqLiteDatabase.execSQL("ALTER TABLE basic_trip_info ADD COLUMN " +
                    "basic_trip_info_pickup_time INTEGER;");
            sqLiteDatabase.execSQL("ALTER TABLE basic_trip_info ADD COLUMN " +
                    "basic_trip_info_pickup_odo REAL DEFAULT -1;");
        }


    }
}
