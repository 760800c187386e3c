/*
 * With a "query" argument, shows a single special topic as HTML in a WebView; without arguments,
 * lists the topic titles of the current dictionary. Topic entries are used as [0] name, [1] title
 * and [2] HTML. Tapping a title opens a link made of the index's dictionary id, "/1/0/" and the
 * topic name, through the activity's ArticleFragment.Listener.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlerel.msdict.engine.html.links.Link;
import com.fenlerel.msdict.engine.html.links.LinkTarget;

import java.util.ArrayList;

/** The current dictionary's special topics, or the one topic a link names. */
public class SpecialTopicsFragment extends Fragment {

    public static SpecialTopicsFragment newInstance(String query) {
        SpecialTopicsFragment fragment = new SpecialTopicsFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        if (getArguments() != null) {
            // The query is parsed as a link, and its path as a target that supplies the dictionary
            // id and the topic name.
            LinkTarget target = LinkTarget.parse(Link.parse(getArguments().getString("query")).getPath());
            // Shown when no topic name matches.
            String html = getString(R.string.article_not_found, target.getName());
            // Every topic is checked, so if names repeat, the last match wins.
            for (String[] topic : ArticleFragment.index(getActivity(), target.getDictId()).getTopics()) {
                if (topic[0].equals(target.getName())) {
                    html = topic[2];
                }
            }
            WebView web = new WebView(getActivity());
            ArticleFragment.hook(this, web);
            // Relative links in the topic HTML resolve against the "msdict:" base URL.
            web.loadDataWithBaseURL("msdict:", html, "text/html", "utf-8", null);
            return web;
        }
        // Final so the click listener can read it later.
        final WordListAdapter.Index index = ArticleFragment.index(getActivity(), null);
        ArrayList<String> titles = new ArrayList<String>();
        for (String[] topic : index.getTopics()) {
            titles.add(topic[1]);
        }
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
        // Titles were added in topic order, so the tapped position is also the topic index.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((ArticleFragment.Listener) getActivity()).openLink(SpecialTopicsFragment.this,
                        index.dictId + "/1/0/" + index.getTopics().get(position)[0]);
            }
        });
        return list;
    }
}
