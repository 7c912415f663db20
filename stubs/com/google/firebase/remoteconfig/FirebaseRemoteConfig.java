// Stand-in for Firebase Remote Config: reads defaults from an XML resource; there is no server,
// so every fetch fails and only the defaults are ever served. Not the real library.
package com.google.firebase.remoteconfig;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.provider.FirebaseInitProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> defaults = new HashMap<String, String>();
    private Map<String, String> fetched = new HashMap<String, String>();
    private Map<String, String> activated = new HashMap<String, String>();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /**
     * The shared instance, using the application context stored by FirebaseInitProvider.
     *
     * @throws IllegalStateException if the provider has not run (not registered in the manifest)
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Context appContext = FirebaseInitProvider.getApplicationContextOrNull();
        if (appContext == null) {
            throw new IllegalStateException(
                    "FirebaseInitProvider has not run; it must be registered in the manifest");
        }
        // One instance per application
        if (instance == null || instance.context != appContext) {
            instance = new FirebaseRemoteConfig(appContext);
        }
        return instance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        // Kept only for getInfo; in the library, developer mode also loosens fetch throttling.
        this.settings = settings;
    }

    /**
     * Replaces the defaults with those of an XML resource of the form
     * {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>}.
     */
    public synchronized void setDefaults(int xmlResourceId) {
        Map<String, String> parsed = new HashMap<String, String>();
        XmlResourceParser parser = context.getResources().getXml(xmlResourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        parsed.put(key, value != null ? value : "");
                    }
                    tag = null;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Could not parse the defaults resource", e);
        } catch (IOException e) {
            Log.e(TAG, "Could not read the defaults resource", e);
        } finally {
            parser.close();
        }
        defaults = parsed;
    }

    /**
     * Starts a fetch. There is no server here, so the task fails; completion is posted to the
     * main thread, never reported inside this call.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        // The cache age is ignored here; the library may instead succeed from a fetch younger than
        // cacheExpirationSeconds.
        final FetchTask task = new FetchTask(mainHandler);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                task.complete(new Exception(
                        "Remote config fetch failed: there is no remote config server in this stand-in"));
            }
        });
        return task;
    }

    /** Moves the fetched values into the activated ones; returns whether anything was activated. */
    public synchronized boolean activateFetched() {
        // Nothing ever fills fetched here, so this always returns false; the library returns true
        // after a successful fetch.
        if (fetched.isEmpty()) {
            return false;
        }
        activated = fetched;
        fetched = new HashMap<String, String>();
        return true;
    }

    /** The activated value, else the default, else 0; a value that does not parse gives 0. */
    public synchronized long getLong(String key) {
        String value = activated.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    /** A fetch result, completed once on the main thread; listeners are called there. */
    private static final class FetchTask extends Task<Void> {
        private final Handler handler;
        private final List<Activity> activities = new ArrayList<Activity>();
        private final List<OnCompleteListener<Void>> listeners = new ArrayList<OnCompleteListener<Void>>();
        private boolean complete;
        private Exception exception;

        FetchTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete && exception == null;
        }

        @Override
        public synchronized Exception getException() {
            return exception;
        }

        @Override
        public Task<Void> addOnCompleteListener(final Activity activity,
                final OnCompleteListener<Void> listener) {
            synchronized (this) {
                if (!complete) {
                    activities.add(activity);
                    listeners.add(listener);
                    return this;
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(activity, listener);
                }
            });
            return this;
        }

        /** Runs on the main thread: records the outcome and calls the waiting listeners. */
        void complete(Exception failure) {
            List<Activity> waitingActivities;
            List<OnCompleteListener<Void>> waitingListeners;
            synchronized (this) {
                complete = true;
                exception = failure;
                waitingActivities = new ArrayList<Activity>(activities);
                waitingListeners = new ArrayList<OnCompleteListener<Void>>(listeners);
                activities.clear();
                listeners.clear();
            }
            for (int i = 0; i < waitingListeners.size(); i++) {
                deliver(waitingActivities.get(i), waitingListeners.get(i));
            }
        }

        private void deliver(Activity activity, OnCompleteListener<Void> listener) {
            if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
                return;
            }
            listener.onComplete(this);
        }
    }
}
