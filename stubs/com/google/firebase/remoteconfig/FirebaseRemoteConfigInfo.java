// Stand-in for Firebase Remote Config's info object. Not the real library.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {

    private final FirebaseRemoteConfigSettings configSettings;

    FirebaseRemoteConfigInfo(FirebaseRemoteConfigSettings configSettings) {
        this.configSettings = configSettings;
    }

    /** The settings last set on the config, or the default settings. */
    public FirebaseRemoteConfigSettings getConfigSettings() {
        return configSettings;
    }
}
