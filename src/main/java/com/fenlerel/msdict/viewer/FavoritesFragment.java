/*
 * Shows one list of saved words, either the root Favorites or a Bookmarks folder chosen by the
 * "path" argument, and passes a tap to the activity as the whole link list plus the tapped
 * position. addToFavorites first offers an ADD_FAVORITE action to the host, which must implement
 * MenuAction.Handler, and stores the word itself only when the host declines. The host must also
 * implement Listener.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/** The saved words of one folder: the root holds Favorites, other paths a Bookmarks folder. */
public class FavoritesFragment extends ListFragment {
    /**
     * Links in the same order as the shown words, filled in onViewCreated.
     */
    private ArrayList<String> links;

    public interface Listener {
        void openWordList(ArrayList<String> links, int index);
    }

    public static FavoritesFragment newInstance(String path) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    /** "//bookmarks/<path>" gives "<path>"; anything else the root "". */
    public static String parseBookmarkPath(String query) {
        // 12 is the length of "//bookmarks/", so "//bookmarks/Travel" gives "Travel", and null
        // gives the root.
        return query != null && query.startsWith("//bookmarks/") ? query.substring(12) : "";
    }

    public static void addToFavorites(Activity activity, String word, String link) {
        MenuAction action = new MenuAction(MenuAction.ADD_FAVORITE, word, link);
        // Returns true when the activity dealt with the action itself, and then nothing is stored
        // or announced here.
        if (!((MenuAction.Handler) activity).handleAction(action)) {
            Favorites.getInstance(activity).add(word, link);
            // add changes only memory, so the list is written out right after it.
            Favorites.save(activity);
            Toast.makeText(activity, R.string.favorites_added, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fragment created without arguments shows the root Favorites.
        String path = getArguments() == null ? "" : getArguments().getString("path");
        ArrayList<String[]> items = path.length() == 0
                ? Favorites.getInstance(getActivity()).items
                : Bookmarks.getInstance(getActivity()).getFolder(path);
        // The returned links share the list's order, so a click position indexes them directly.
        links = RecentFragment.show(this, items, R.string.favorites_empty);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((Listener) getActivity()).openWordList(links, position);
    }
}
