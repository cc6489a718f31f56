// Stand-in for the Ivy analytics client: AbTestManager logs its A/B events through it. Each event
// goes to android.util.Log (tag "IvyTrack"); nothing is sent anywhere.
package com.ivy.track;

import android.util.Log;

import java.util.Map;

public class IvyTrack {
    private static final IvyTrack instance = new IvyTrack();

    public static IvyTrack getInstance() {
        return instance;
    }

    public void logEvent(String name, String category, String source, Map<String, Object> params) {
        Log.i("IvyTrack", name + " [" + category + "/" + source + "] " + params);
    }
}
