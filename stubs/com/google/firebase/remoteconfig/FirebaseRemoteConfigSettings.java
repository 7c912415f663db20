// Stand-in for Firebase Remote Config's settings. Not the real library.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(boolean developerModeEnabled) {
        this.developerModeEnabled = developerModeEnabled;
    }

    /** False unless set otherwise (this stand-in offers no way to set it). */
    public boolean isDeveloperModeEnabled() {
        return developerModeEnabled;
    }

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(false);
        }
    }
}
