/*
 * Decides when the rating prompt is due, using launch counts kept in preferences.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.services.AppUtils;

public class RateHelper {
    /** Due every 5 launches since it was last shown, unless the user already rated. */
    public static boolean checkLaunches(SharedPreferences p, int launches) {
        // If it was shown at launch 7, it is due again at launch 12 (12 - 7 = 5) but not at 11. If
        // it was never shown, counting starts from 0.
        return !p.getBoolean("rated", false) && launches - p.getInt("rate_shown_launch", 0) >= 5;
    }

    public static void markShown() {
        Context c = MSDictApp.getContext();
        MSDictApp.getPreferences(c).edit().putInt("rate_shown_launch", AppUtils.getLaunchCount(c)).apply();
    }
}
