// Stand-in for the Analytics tracker, which is not served here: it logs each hit, with the
// screen name set last, under the tag "Tracker" instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(params);
        hit.put("&cd", screenName);
        Log.i("Tracker", hit.toString());
    }
}
