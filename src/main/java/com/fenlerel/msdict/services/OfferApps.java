/*
 * Tells which of four companion apps are not installed, and remembers in the app preferences under
 * "offered_app" which one was offered. KEYS and PACKAGES are parallel arrays: a key's position
 * picks its package name.
 */
package com.fenlerel.msdict.services;

import android.content.Context;

import com.fenlerel.msdict.viewer.MSDictApp;

import java.util.Arrays;

public class OfferApps {
    static final String[] KEYS = {"quick_pdf_scanner", "office", "file_commander", "ub_reader"};
    public static final String[] PACKAGES = {"com.fenlerel.pdfscanner", "com.fenlerel.office",
            "com.fenlerel.filemanager", "com.fenlerel.reader"};
    private static final OfferApps INSTANCE = new OfferApps();

    public static OfferApps getInstance() {
        return INSTANCE;
    }

    public static int indexOf(String key) {
        return Arrays.asList(KEYS).indexOf(key);
    }

    public String getOfferedApp() {
        return MSDictApp.getPreferences(MSDictApp.getContext()).getString("offered_app", null);
    }

    public void setOfferedApp(String key, boolean offered, Context c) {
        // Storing null removes the entry, so offered=false clears whatever key was stored, not
        // just this one.
        MSDictApp.getPreferences(c).edit().putString("offered_app", offered ? key : null).apply();
    }

    public static boolean hasAppToOffer(Context c) {
        return canOfferPdfScanner(c) || canOfferOffice(c) || canOfferFileCommander(c) || canOfferUbReader(c);
    }

    public static boolean canOfferPdfScanner(Context c) {
        return !isInstalled(c, KEYS[0]);
    }

    public static boolean canOfferOffice(Context c) {
        return !isInstalled(c, KEYS[1]);
    }

    public static boolean canOfferFileCommander(Context c) {
        return !isInstalled(c, KEYS[2]);
    }

    public static boolean canOfferUbReader(Context c) {
        return !isInstalled(c, KEYS[3]);
    }

    public static boolean isInstalled(Context c, String key) {
        try {
            // An unknown key gives index -1; the array exception that follows is caught like a
            // missing package, so the app reads as not installed.
            c.getPackageManager().getPackageInfo(PACKAGES[indexOf(key)], 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isOfferedAppInstalled(Context c) {
        // Reads the stored key through the app context, not c; with nothing stored, the answer is
        // false.
        String key = INSTANCE.getOfferedApp();
        return key != null && isInstalled(c, key);
    }
}
