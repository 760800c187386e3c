/*
 * Loads all bookmark rows into memory once through Favorites, and writes them back only on save.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;

import java.util.ArrayList;

/** Named folders of saved words, kept as "folder\tword\tlink" lines. */
public class Bookmarks {
    private static Bookmarks instance;
    private final Context app;
    private final ArrayList<String[]> items;

    private Bookmarks(Context app) {
        this.app = app;
        items = Favorites.read(app, "bookmarks");
    }

    public static Bookmarks getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance, and the stored rows are read
        // again.
        if (instance == null || instance.app != app) {
            instance = new Bookmarks(app);
        }
        return instance;
    }

    public void clear() {
        // Empties memory only; the stored rows change on the next save.
        items.clear();
    }

    public void save(Context context) {
        Favorites.write(context, "bookmarks", items);
    }

    /** The {word, link} entries of a folder. */
    ArrayList<String[]> getFolder(String path) {
        ArrayList<String[]> list = new ArrayList<>();
        for (String[] item : items) {
            // The folder must match exactly; matching rows keep their order, and an unknown folder
            // gives an empty list.
            if (item[0].equals(path)) {
                list.add(new String[]{item[1], item[2]});
            }
        }
        return list;
    }
}
