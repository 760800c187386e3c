/*
 * Backs the word list. It loads a dictionary's Index through DictionarySettings, keeps the words
 * that begin with a case-insensitive prefix, and builds rows of word positions in index order,
 * adding an ad row (-1) after every ten words when showAds is on. setFilter rebuilds the rows, and
 * setDictionary and reset both run it, so a new dictionary keeps the current filter. Index parses
 * UTF-8 text where lines starting with "@" are topics, lines starting with "!" are abbreviations,
 * and other nonblank lines are words with their articles.
 */
package com.fenlerel.msdict.viewer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.data.DictionarySettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class WordListAdapter extends BaseAdapter {
    /**
     * Static, so it is shared by every adapter; it is read only while setFilter builds rows, so a
     * change shows at the next filter.
     */
    public static boolean showAds;
    private String dictId;
    private Index index;
    /**
     * Starts empty, so every word matches until a filter is set.
     */
    private String filter = "";
    /**
     * A row position, counting ad rows, or -1 for none.
     */
    private int selection = -1;
    /**
     * Counts matching words only, without ad rows.
     */
    private int wordCount;
    // word ids in id order; -1 is an ad row
    private final ArrayList<Integer> rows = new ArrayList<>();

    public void setDictionary(String id) {
        dictId = id;
        reset();
    }

    public void reset() {
        // Fetches the index again each time; a null index leaves the rows empty.
        index = DictionarySettings.getInstance(MSDictApp.getContext()).getIndex(dictId);
        setFilter(filter);
    }

    public void setSelection(int position) {
        selection = position;
        notifyDataSetChanged();
    }

    public void setFilter(String text) {
        // Null counts as empty, so every word matches.
        filter = text == null ? "" : text;
        rows.clear();
        wordCount = 0;
        for (int i = 0; index != null && i < index.size(); i++) {
            String w = index.getWord(i);
            // Checks that the word begins with the filter, ignoring case: with "ab", "Abbey"
            // matches, but "a" fails because it is shorter than the filter.
            if (w != null && w.regionMatches(true, 0, filter, 0, filter.length())) {
                // Rows run w0..w9, -1, w10..w19, -1, and so on. An ad is added only before the
                // eleventh, twenty-first and later matching words, so one is never first or last.
                if (showAds && wordCount > 0 && wordCount % 10 == 0) {
                    rows.add(-1);
                }
                rows.add(i);
                wordCount++;
            }
        }
        notifyDataSetChanged();
    }

    public Index getIndex() {
        return index;
    }

    public int getWordCount() {
        return wordCount;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        // An ad row carries the link of the word before it, so items stay sorted by id.
        int id = rows.get(position) < 0 ? rows.get(position - 1) : rows.get(position);
        // The item is a link of the form "<dictId>?idx=<word position in the index>".
        return dictId + "?idx=" + id;
    }

    @Override
    public long getItemId(int position) {
        // Ad rows report -1.
        return rows.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks an ad row and 0 a word; WordListFragment uses this to tell taps apart.
        return rows.get(position) < 0 ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Both row types use the same layout, so a recycled view only needs its text and activated
        // state set again.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_activated_1, parent, false);
        }
        TextView text = (TextView) view;
        int id = rows.get(position);
        if (id < 0) {
            text.setText(R.string.search_go_premium);
        } else {
            text.setText(index.getWord(id));
            // selection is compared with the row position, which counts ad rows.
            text.setActivated(position == selection);
        }
        return view;
    }

    public static class Index {
        public final String dictId;
        private final ArrayList<String[]> words = new ArrayList<>();
        private final ArrayList<String[]> topics = new ArrayList<>();
        private final ArrayList<String[]> abbreviations = new ArrayList<>();

        private Index(String dictId) {
            this.dictId = dictId;
        }

        public static Index load(String dictId, InputStream in) throws IOException {
            Index ii = new Index(dictId);
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("@")) {
                    // "@a|b|c" gives {a, b, c}; the limit of 3 keeps any further "|" inside the
                    // last part.
                    ii.topics.add(line.substring(1).split("\\|", 3));
                } else if (line.startsWith("!")) {
                    // Split into at most two parts, so the second part may itself contain "|".
                    ii.abbreviations.add(line.substring(1).split("\\|", 2));
                } else if (line.length() > 0) {
                    // A word line must hold at least three fields. The first is dropped, so
                    // "x|word|<b>text</b>" gives {"word", "<b>text</b>"}.
                    String[] p = line.split("\\|", 3);
                    ii.words.add(new String[]{p[1], p[2]});
                }
            }
            return ii;
        }

        public int size() {
            return words.size();
        }

        public String getWord(int pos) {
            // Out-of-range positions give null instead of throwing, and setFilter skips null
            // words.
            return pos >= 0 && pos < words.size() ? words.get(pos)[0] : null;
        }

        public String getArticle(int pos) {
            return pos >= 0 && pos < words.size() ? words.get(pos)[1] : null;
        }

        public int find(String headword) {
            // Linear scan that returns the first case-insensitive match, or -1 when there is none.
            for (int i = 0; i < words.size(); i++) {
                if (words.get(i)[0].equalsIgnoreCase(headword)) {
                    return i;
                }
            }
            return -1;
        }

        public ArrayList<String[]> getTopics() {
            // Returns the list itself, so every caller sees the same object.
            return topics;
        }

        public ArrayList<String[]> getAbbreviations() {
            return abbreviations;
        }
    }
}
