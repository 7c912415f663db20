// Stand-in for Firebase's FirebaseInitProvider: a ContentProvider the manifest registers so the
// application context is known before any activity starts. Not the real library.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseInitProvider extends ContentProvider {

    private static volatile Context applicationContext;

    /** The application context stored by onCreate, or null if the provider has not run. */
    public static Context getApplicationContextOrNull() {
        return applicationContext;
    }

    @Override
    public boolean onCreate() {
        applicationContext = getContext().getApplicationContext();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
