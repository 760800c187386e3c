/*
 * Shows dictionary articles in a WebView with its own stack of links, which is kept across
 * recreation in saved state. open resolves a link to a word and its HTML through the dictionary
 * index, and hook routes tapped links to the activity. Pages made by newInstance leave reporting
 * to their pager; fragments without arguments report every shown word.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlerel.msdict.engine.html.links.Link;
import com.fenlerel.msdict.viewer.data.DictionarySettings;

import java.util.ArrayList;

public class ArticleFragment extends Fragment {

    public interface Listener {
        void onWordShown(String word, String link, boolean updateQuery);

        void openLink(Fragment fragment, String query);
    }

    // Links shown here, the last one on screen; Back walks it.
    private ArrayList<String> history = new ArrayList<String>();
    private WebView webView;
    private String word;

    /** A pager page: shows its link and leaves reporting to the pager. */
    static ArticleFragment newInstance(String link) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putString("link", link);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Saved state wins over the arguments, so a recreated page keeps its stack instead of
        // restarting at its first link.
        if (state != null) {
            history = state.getStringArrayList("history");
        } else if (getArguments() != null) {
            history.add(getArguments().getString("link"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putStringArrayList("history", history);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.article, container, false);
        webView = (WebView) view.findViewById(R.id.article_web);
        hook(this, webView);
        view.findViewById(R.id.button_favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the word set by the latest show() and the link on top of the stack.
                FavoritesFragment.addToFavorites(getActivity(), word, history.get(history.size() - 1));
            }
        });
        show();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Without a view, show() does nothing until onCreateView runs again, while loadUrl and
        // goBack still update the stack.
        webView = null;
        super.onDestroyView();
    }

    public void loadUrl(String link) {
        history.add(link);
        show();
    }

    public boolean canGoBack() {
        return history.size() > 1;
    }

    /**
     * Call only when canGoBack() is true, so the first link stays on the stack.
     */
    public void goBack() {
        history.remove(history.size() - 1);
        show();
    }

    private void show() {
        if (webView != null && !history.isEmpty()) {
            String link = history.get(history.size() - 1);
            // Reports only when the fragment has no arguments, that is, when it was not made by
            // newInstance.
            String[] article = open(getActivity(), link, getArguments() == null);
            word = article[0];
            // The link is passed as the history URL; tapped links never load here, because hook's
            // client takes them all.
            webView.loadDataWithBaseURL("msdict:", article[1], "text/html", "utf-8", link);
        }
    }

    /** {word, html} of a word link (idx= or q=); reports it to the activity when asked. */
    static String[] open(Activity activity, String link, boolean report) {
        Link parsed = Link.parse(link);
        // The link's path is the dictionary id; in index, an empty path means the current
        // dictionary.
        DictionaryInfo info = DictionarySettings.getInstance(activity).getDictionary(parsed.getPath());
        // A locked dictionary's content is never opened without premium, whatever the link's form.
        WordListAdapter.Index index = info != null && info.isLocked() && !MSDictApp.isPremium(activity)
                ? null : index(activity, parsed.getPath());
        String q = parsed.getParam("q");
        String idx = parsed.getParam("idx");
        String word = q == null ? null : Uri.decode(q);
        // q wins over idx; with neither, or with no index, pos is -1. For example,
        // "en?q=caf%C3%A9" looks up "café", and "en?idx=12" takes entry 12.
        int pos = index == null ? -1 : q != null ? index.find(word) : idx != null ? Integer.parseInt(idx) : -1;
        String html = index == null ? null : index.getArticle(pos);
        // With no article, the page is a not-found paragraph that names the decoded word, or the
        // raw link when there was no q, HTML-escaped.
        if (html == null) {
            html = "<p>" + TextUtils.htmlEncode(activity.getString(R.string.article_not_found,
                    word != null ? word : link)) + "</p>";
        } else {
            // The index's form of the word replaces the query, and only found articles go to the
            // recent list.
            word = index.getWord(pos);
            if (report) {
                RecentFragment.add(activity, word, link);
            }
        }
        // The activity hears of failed lookups too, with the query word or null.
        if (report) {
            ((Listener) activity).onWordShown(word, link, true);
        }
        return new String[]{word, html};
    }

    /** The index of a dictionary; an empty id means the current one. */
    static WordListAdapter.Index index(Context context, String dictId) {
        return DictionarySettings.getInstance(context)
                .getIndex(TextUtils.isEmpty(dictId) ? MSDictApp.getCurrentDictId(context) : dictId);
    }

    /** Sends links tapped in the page to the activity's openLink. */
    static void hook(final Fragment fragment, WebView web) {
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ((Listener) fragment.getActivity()).openLink(fragment, url);
                // Returning true stops the WebView from navigating; the activity decides what the
                // link opens.
                return true;
            }
        });
    }
}
