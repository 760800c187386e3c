/*
 * Shows the word list in a ListView, padded on the left by the "left" argument and backed by
 * WordListAdapter. The adapter is created lazily with the saved "query" filter and the current
 * dictionary, so methods called before the view exists still work. A word tap opens its link
 * through the host's ArticleFragment.Listener, and an ad tap asks MainActivity to start a
 * purchase. After setActive(false), setQuery ignores new queries.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class WordListFragment extends Fragment {
    private WordListAdapter adapter;
    private boolean active = true;

    public static WordListFragment newInstance(String query, int left) {
        WordListFragment f = new WordListFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        args.putInt("left", left);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        ListView list = new ListView(getActivity());
        list.setPadding(getArguments().getInt("left"), 0, 0, 0);
        list.setAdapter(getAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Type 0 is a word row; any other type is an ad.
                if (adapter.getItemViewType(position) == 0) {
                    ((ArticleFragment.Listener) getActivity()).openLink(WordListFragment.this,
                            (String) adapter.getItem(position));
                } else if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).onBuyRequested();
                }
            }
        });
        return list;
    }

    public WordListAdapter getAdapter() {
        if (adapter == null) {
            adapter = new WordListAdapter();
            // The filter is stored first, while there is no index yet and so no rows;
            // setDictionary then loads the index and applies that stored filter.
            adapter.setFilter(getArguments().getString("query"));
            adapter.setDictionary(MSDictApp.getCurrentDictId(MSDictApp.getContext()));
        }
        return adapter;
    }

    public void reload() {
        getAdapter().reset();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setQuery(String query) {
        if (active) {
            // Saved in the arguments, which the framework keeps when the fragment is recreated, so
            // a new adapter starts from the latest query.
            getArguments().putString("query", query);
            getAdapter().setFilter(query);
        }
    }

    public void setDictionary(String dictId) {
        getAdapter().setDictionary(dictId);
    }
}
