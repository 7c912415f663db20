/*
 * Holds the content URIs for the three tables, each built by appending a table name to one shared
 * base URI whose authority is the same one TripProvider's UriMatcher registers.
 */
package com.syvabex.uberearnings.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This class contains all the tables available in trip.db
 */
public class TripContract {
    /**
     * Every contract URI derives from this, so changing the authority here alone leaves
     * TripProvider matching none of them.
     */
    private static final Uri baseUri = Uri.parse("content://com.syvabex.uberearnings");

    public static abstract class PeriodContract implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "period");


    }

    public static abstract class TripTableContract implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "trip");


    }

    public static abstract class BasicTripInfoContract implements BaseColumns {
        public static final Uri contentUri = Uri.withAppendedPath(baseUri, "basic_trip_info");


    }





}
