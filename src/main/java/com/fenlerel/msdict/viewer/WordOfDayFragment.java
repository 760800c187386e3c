/*
 * Picks one word of the current dictionary for the day of the "time" argument and shows its
 * headword and HTML article in the lists_page layout. For an unchanged index, the same day always
 * gives the same word; with no index, or an empty one, the layout stays unfilled.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.data.DictionarySettings;

import java.util.TimeZone;

/** One word of the current dictionary a day, with its article. */
public class WordOfDayFragment extends Fragment {

    public static WordOfDayFragment newInstance(long timeInMillis) {
        WordOfDayFragment fragment = new WordOfDayFragment();
        Bundle args = new Bundle();
        args.putLong("time", timeInMillis);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lists_page, container, false);
        DictionarySettings settings = DictionarySettings.getInstance(getActivity());
        WordListAdapter.Index index = settings.getIndex(settings.getCurrentDictionaryId());
        long time = getArguments().getLong("time");
        // Days since the epoch in the local time zone pick the word.
        long day = (time + TimeZone.getDefault().getOffset(time)) / 86400000L;
        if (index != null && index.size() > 0) {
            // For day 19000 and 7 words, 19000 % 7 = 2, so the third word is shown.
            int pos = (int) (day % index.size());
            ((TextView) view.findViewById(R.id.lists_title)).setText(index.getWord(pos));
            ((TextView) view.findViewById(R.id.lists_text)).setText(Html.fromHtml(index.getArticle(pos)));
        }
        return view;
    }
}
