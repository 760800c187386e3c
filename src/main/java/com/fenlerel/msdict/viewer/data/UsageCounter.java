/*
 * Keeps a usage count and a high-water mark of the wall clock in the app preferences, with one
 * instance per application context. isTrialActive checks the caller's trial window against the
 * current clock and that mark.
 */
package com.fenlerel.msdict.viewer.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * Counts the uses of the app (sessions that ended) and tells whether the trial runs.
 */
public class UsageCounter {

    public interface Refreshable {
        void refreshButtons();
    }

    private static UsageCounter instance;
    private final Context context;
    private final SharedPreferences prefs;

    private UsageCounter(Context context) {
        this.context = context;
        prefs = MSDictApp.getPreferences(context);
    }

    public static synchronized UsageCounter getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new UsageCounter(context.getApplicationContext());
        }
        return instance;
    }

    public int getCount() {
        return prefs.getInt("usage-count", 0);
    }

    public void increment() {
        // apply updates the in-memory preferences at once, so back-to-back calls on one thread
        // each see the previous increment.
        prefs.edit().putInt("usage-count", getCount() + 1).apply();
    }

    /**
     * A clock earlier than the latest time seen here counts as over, so no date set back restarts
     * the trial.
     */
    public boolean isTrialActive(long trialStart, long trialLength) {
        long now = System.currentTimeMillis();
        long seen = prefs.getLong("latest-time-seen", 0);
        if (now > seen) {
            prefs.edit().putLong("latest-time-seen", now).apply();
        }
        // Example: with start 1000 and length 500, the result is true for 1000 ≤ now < 1500. If
        // seen is 2000 and now is 1800, it is false although 1800 falls inside the window.
        return now >= seen && now >= trialStart && now < trialStart + trialLength;
    }
}
