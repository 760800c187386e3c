/*
 * Holds the licence key in the app preferences under "license-key", and reads an optional key from
 * a file in the app's external files directory.
 */
package com.fenlerel.msdict.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.viewer.MSDictApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class License {
    private static final License instance = new License();

    public static License getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return MSDictApp.getPreferences(MSDictApp.getContext());
    }

    // A key is stored only once the licence server has accepted it.
    public boolean hasKey() {
        // Any stored value counts, even an empty string; the key's content is not checked here.
        return prefs().getString("license-key", null) != null;
    }

    void setKey(String key) {
        // commit writes synchronously, so the key is persisted before the worker thread that calls
        // this goes on.
        prefs().edit().putString("license-key", key).commit();
    }

    // A key that came with the install: the first line of predefined.key in the external files dir.
    public String getPredefinedKey() {
        Context context = MSDictApp.getContext();
        File file = new File(context.getExternalFilesDir(null), "predefined.key");
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String key = reader.readLine();
                // Only the first line is read. A missing or unreadable file, or a blank first
                // line, gives null, and surrounding whitespace is dropped.
                return key == null || key.trim().isEmpty() ? null : key.trim();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
