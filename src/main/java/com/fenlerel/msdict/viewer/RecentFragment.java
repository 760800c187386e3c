package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/** The words whose articles were shown, newest first. */
public class RecentFragment extends ListFragment {
    private ArrayList<String> links;

    public interface Listener {
        void showWordList(ArrayList<String> links, int index);
    }

    /**
     * Keeps up to 50 viewed words under "recent" in the same store as Favorites and shows them
     * newest first. add reads, updates and writes the stored list on every call instead of caching
     * it. show is shared with FavoritesFragment: it puts the word column in the adapter and
     * returns the link column, so a click position indexes the links. The host must implement
     * Listener.
     */
    public static void add(Context context, String word, String link) {
        ArrayList<String[]> list = Favorites.read(context, "recent");
        // Viewing a word again moves it to the front, and the oldest entries beyond 50 are
        // dropped.
        Favorites.put(list, word, link, 50);
        Favorites.write(context, "recent", list);
    }

    /** Lists the words of {word, link} entries and returns their links. */
    static ArrayList<String> show(ListFragment fragment, ArrayList<String[]> items, int emptyText) {
        fragment.setListAdapter(new ArrayAdapter<>(fragment.getActivity(),
                android.R.layout.simple_list_item_1, Favorites.column(items, 0)));
        fragment.setEmptyText(fragment.getString(emptyText));
        return Favorites.column(items, 1);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        links = show(this, Favorites.read(getActivity(), "recent"), R.string.recent_empty);
        // The fragment must be created with arguments. An absent "position" gives -1 and leaves
        // the list unscrolled.
        int position = getArguments().getInt("position", -1);
        if (position >= 0) {
            getListView().setSelection(position);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((Listener) getActivity()).showWordList(links, position);
    }
}
