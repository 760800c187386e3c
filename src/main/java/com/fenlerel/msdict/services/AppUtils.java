/*
 * Keeps a launch counter in the app preferences and wraps the network check.
 */
package com.fenlerel.msdict.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.helpers.Network;
import com.fenlerel.msdict.viewer.MSDictApp;

public class AppUtils {
    public static void countLaunch(Context c) {
        SharedPreferences p = MSDictApp.getPreferences(c);
        // Reads the current count, which defaults to 0, and stores it plus one, so the first call
        // stores 1.
        p.edit().putInt("launch_count", p.getInt("launch_count", 0) + 1).apply();
    }

    public static int getLaunchCount(Context c) {
        return MSDictApp.getPreferences(c).getInt("launch_count", 0);
    }

    public static boolean isOnline(Context c) {
        return Network.isAvailable(c);
    }
}
