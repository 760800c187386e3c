/*
 * Keeps the root folder's saved words in memory as {word, link} pairs and stores them, together
 * with the Recent list, as "word\tlink" lines in the private "lists" preferences file. One
 * instance exists per application context and loads its list once, when it is built. add changes
 * only memory, so save must run afterwards to keep the change. The static read, write, put and
 * column helpers are shared with the Recent list and with the fragments that show either list.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

/** Words saved in the root folder, newest first; lists are kept as "word\tlink" lines. */
public class Favorites {
    /**
     * Replaced when a different application context arrives, so the list is then loaded again from
     * preferences.
     */
    private static Favorites instance;
    private final Context app;
    /**
     * Package-visible so FavoritesFragment shows this same list object that add changes.
     */
    final ArrayList<String[]> items;

    private Favorites(Context app) {
        this.app = app;
        items = read(app, "favorites");
    }

    public static Favorites getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new Favorites(app);
        }
        return instance;
    }

    public void add(String word, String link) {
        // Integer.MAX_VALUE means no size cap, but a link saved again still moves to the front.
        put(items, word, link, Integer.MAX_VALUE);
    }

    /** Clears the saved words and the Recent list kept beside them. */
    public void clear() {
        items.clear();
        // Only the in-memory favorites are emptied here; the stored favorites text is replaced the
        // next time save runs.
        prefs(app).edit().remove("recent").apply();
    }

    public static void save(Context context) {
        // Writes whatever the current instance holds, so changes from add or clear are persisted
        // only through this call.
        write(context, "favorites", getInstance(context).items);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lists", Context.MODE_PRIVATE);
    }

    static ArrayList<String[]> read(Context context, String key) {
        ArrayList<String[]> list = new ArrayList<>();
        // A missing key reads as no entries, because blank lines are skipped below.
        for (String line : prefs(context).getString(key, "").split("\n")) {
            if (line.length() > 0) {
                // Each line becomes {word, link}; put and column use only indexes 0 and 1.
                list.add(line.split("\t"));
            }
        }
        return list;
    }

    static void write(Context context, String key, ArrayList<String[]> list) {
        StringBuilder text = new StringBuilder();
        for (String[] item : list) {
            // Every entry ends with a newline, and read skips the blank piece after the last one.
            text.append(TextUtils.join("\t", item)).append('\n');
        }
        prefs(context).edit().putString(key, text.toString()).apply();
    }

    /** Puts the word first, drops an older entry of the same link and keeps at most max entries. */
    static void put(ArrayList<String[]> list, String word, String link, int max) {
        // Walks backwards so that removing an entry does not shift entries not yet checked. Every
        // entry with the same link goes, whatever its word: [{a,L1},{b,L2}] plus (c,L1) gives
        // [{c,L1},{b,L2}].
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i)[1].equals(link)) {
                list.remove(i);
            }
        }
        list.add(0, new String[]{word, link});
        // With max 50, a full list grows to 51 after the insert and loses index 50, the oldest
        // entry.
        while (list.size() > max) {
            list.remove(max);
        }
    }

    /** One column of the entries: 0 words, 1 links. */
    static ArrayList<String> column(ArrayList<String[]> list, int i) {
        ArrayList<String> result = new ArrayList<>();
        for (String[] item : list) {
            // Keeps entry order, so the word column and the link column line up position by
            // position.
            result.add(item[i]);
        }
        return result;
    }
}
