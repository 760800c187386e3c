/*
 * Reads the dictionary list from the shelf asset once per application context and serves lookups
 * by id over it. Word indexes load lazily in getIndex. A downloaded file in external storage wins
 * over the bundled asset, and the result is cached in a map guarded by its own lock. forget and
 * deleteAll drop cache entries so that the next getIndex reads again. The first construction also
 * stamps the trial start time in preferences, which getTrialStart returns. Several accessors
 * resolve the current dictionary through the id kept by MSDictApp.
 */
package com.fenlerel.msdict.viewer.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.WordListAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The shelf of dictionaries (assets/shelf.txt), their word indexes and the trial settings.
 */
public class DictionarySettings {

    public interface CacheListener {
        void onCacheChanged();
    }

    /**
     * Replaced whenever a different application context is passed, so one instance serves one
     * application.
     */
    private static DictionarySettings instance;
    private final Context context;
    private final DictionaryInfo[] shelf;
    /**
     * Keyed by dictionary id. Every read and write holds this map's lock, and in getIndex the lock
     * also covers the file read.
     */
    private final HashMap<String, WordListAdapter.Index> indexes = new HashMap<>();

    private DictionarySettings(Context context) {
        this.context = context;
        ArrayList<DictionaryInfo> list = new ArrayList<>();
        try {
            // Each non-blank line becomes one DictionaryInfo, in file order. getDictionary returns
            // the first match, so a repeated id hides the later entry.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("shelf.txt"), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.trim().length() > 0) {
                    list.add(new DictionaryInfo(line));
                }
            }
            reader.close();
        } catch (IOException e) {
            // an unreadable shelf is an empty one
        }
        // Built even after a read error, holding whatever lines were read before it.
        shelf = list.toArray(new DictionaryInfo[list.size()]);
        SharedPreferences prefs = MSDictApp.getPreferences(context);
        // Only the first run writes the stamp, so later constructions keep the original start.
        // commit writes it before the constructor returns.
        if (!prefs.contains("trial-start")) {
            prefs.edit().putLong("trial-start", System.currentTimeMillis()).commit();
        }
    }

    public static synchronized DictionarySettings getInstance(Context context) {
        // Compared by identity against the application context, so passing an activity of the same
        // application still reuses the instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DictionarySettings(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Deletes every downloaded dictionary and drops the loaded indexes.
     */
    public static void deleteAll(Context context) {
        // Removes the download file of each shelf dictionary; files for ids not on the shelf stay.
        // Clearing the cache afterwards makes the next getIndex fall back to the assets.
        DictionarySettings settings = getInstance(context);
        for (DictionaryInfo info : settings.shelf) {
            settings.getDownloadFile(info.getId()).delete();
        }
        synchronized (settings.indexes) {
            settings.indexes.clear();
        }
    }

    public DictionaryInfo[] getDictionaries() {
        return shelf;
    }

    public DictionaryInfo getDictionary(String id) {
        for (DictionaryInfo info : shelf) {
            if (info.getId().equals(id)) {
                return info;
            }
        }
        return null;
    }

    public String getCurrentDictionaryId() {
        return MSDictApp.getCurrentDictId(context);
    }

    /**
     * Loads the dictionary's words from its downloaded copy, else from the assets.
     */
    public WordListAdapter.Index getIndex(String id) {
        // Holding the lock for the whole load means two threads asking for the same id load it
        // once while the other waits. An id not on the shelf returns null without touching
        // storage. A failed read returns null and caches nothing, so a later call tries again.
        synchronized (indexes) {
            WordListAdapter.Index index = indexes.get(id);
            if (index == null && getDictionary(id) != null) {
                try {
                    File file = getDownloadFile(id);
                    InputStream in = file.exists() ? new FileInputStream(file)
                            : context.getAssets().open("dicts/" + id + ".txt");
                    index = WordListAdapter.Index.load(id, in);
                    in.close();
                    indexes.put(id, index);
                } catch (IOException e) {
                    return null;
                }
            }
            return index;
        }
    }

    public WordListAdapter.Index getCurrentIndex() {
        synchronized (indexes) {
            // Never loads: returns null until getIndex has cached the current dictionary, for
            // example through the loading dialog's background thread.
            return indexes.get(getCurrentDictionaryId());
        }
    }

    /**
     * Drops the loaded index so the next read takes the downloaded copy.
     */
    public void forget(String id) {
        synchronized (indexes) {
            indexes.remove(id);
        }
    }

    public File getDownloadFile(String id) {
        // Lies under the app's external files directory; for example, id enes gives dicts/enes.txt
        // there. getIndex checks this path before the asset of the same relative name.
        return new File(context.getExternalFilesDir(null), "dicts/" + id + ".txt");
    }

    public boolean isDownloaded(String id) {
        return getDownloadFile(id).exists();
    }

    private DictionaryInfo current() {
        return getDictionary(getCurrentDictionaryId());
    }

    public boolean isFreemiumDictionary() {
        // Precondition for this and the following accessors: the current id must be on the shelf,
        // because current() returns null otherwise.
        return current().isFreemium();
    }

    public String getCompany() {
        return current().getCompany();
    }

    public boolean hasAbbreviations() {
        // May load the index from storage and block while doing so. A null index and an empty
        // abbreviation set both give false.
        WordListAdapter.Index index = getIndex(getCurrentDictionaryId());
        return index != null && !index.getAbbreviations().isEmpty();
    }

    public boolean isTrialVersion() {
        return context.getResources().getBoolean(R.bool.trial_version);
    }

    public long getTrialStart() {
        return MSDictApp.getPreferences(context).getLong("trial-start", 0);
    }

    public long getTrialLength() {
        // Converts days to milliseconds. The 24L makes the product long, so 7 days gives
        // 604,800,000 without int overflow.
        return context.getResources().getInteger(R.integer.trial_days) * 24L * 60 * 60 * 1000;
    }

    /**
     * The ad settings of the current dictionary: present for a freemium one.
     */
    public Object getAdConfig() {
        // The DictionaryInfo itself serves as the config object.
        return current().isFreemium() ? current() : null;
    }

    /**
     * 1 when no storage is mounted for downloads, else 0.
     */
    public int checkStorage(Context context) {
        // Any state other than mounted, including read-only, counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? 0 : 1;
    }
}
