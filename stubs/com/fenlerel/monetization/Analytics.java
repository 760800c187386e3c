// Stand-in for the maker's analytics: events go to the log only.
package com.fenlerel.monetization;

import android.content.Context;
import android.util.Log;

public class Analytics {
    public static void logIntentAction(Context c, String action) {
        Log.i("Analytics", "intent " + action);
    }

    public static void logEvent(Context c, String event) {
        Log.i("Analytics", event);
    }
}
