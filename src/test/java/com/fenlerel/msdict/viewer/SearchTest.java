/*
 * Exercises word search from several angles. Typing in the search box filters the current
 * dictionary's word list in the details pane, and the language switch moves the search to the
 * reverse dictionary. Recreating the activity must keep the opened article and the search state.
 * WordListAdapter is also checked directly, for filtering and for collecting nearby words around
 * ad rows. type feeds one character at a time with the looper drained after each, as a user types,
 * and shown reads back only the word rows of the list.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.data.DictionarySettings;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static Fragment details(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    private static void type(MainActivity a, String text) {
        // Child 0 of the search view is its text field.
        EditText edit = (EditText) a.getSearchView().getChildAt(0);
        for (char c : text.toCharArray()) {
            edit.append(String.valueOf(c));
            Launch.idle();
        }
    }

    // The texts of the word rows the list shows.
    private static List<String> shown(MainActivity a) {
        WordListFragment f = (WordListFragment) details(a);
        ListView list = (ListView) f.getView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // View type 0 is a word row, and other rows are skipped; the adapter test below shows
            // type 1 at an ad position.
            if (list.getAdapter().getItemViewType(i) == 0) {
                // Building each row through the adapter gives the text the user would see, whether
                // or not the row is currently laid out.
                out.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
            }
        }
        return out;
    }

    @Test
    public void typingOnHomeListsMatchingWords() {
        MainActivity a = Launch.start(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.relativeLanguageBar).getVisibility());
        a.getSearchView().setQuery("", false);
        Launch.idle();
        assertTrue(details(a) instanceof HomeFragment);

        type(a, "Ba");
        // Filtering ignores case: "Ba" lists the five words beginning with ba, in order.
        assertEquals(List.of("bad", "bake", "ball", "bank", "bath"), shown(a));
        ListView list = (ListView) details(a).getView();
        list.performItemClick(null, 0, 1);
        Launch.idle();
        assertTrue(details(a) instanceof WordPagerFragment);
    }

    @Test
    public void switchMovesSearchToOtherDictionary() {
        MainActivity a = Launch.start(null);
        type(a, "a");
        assertEquals(List.of("apple"), shown(a));
        a.findViewById(R.id.buttonSwitchlanguage).performClick();
        // idleFor is used instead of idle so that work posted with a delay of up to one second
        // also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("esen", MSDictApp.getCurrentDictId(a));
        assertEquals(List.of("agua", "amigo", "arbol", "arena", "azul"), shown(a));
        assertEquals("Spanish-English", ((TextView) a.findViewById(R.id.textLanguageFirst)).getText().toString());
    }

    @Test
    public void rotationKeepsArticleFromListSearchLanguageAndLanguageBar() {
        MainActivity a = Launch.start(null);
        a.findViewById(R.id.buttonSwitchlanguage).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        type(a, "ca");
        assertEquals(List.of("cama", "casa"), shown(a));
        ((ListView) details(a).getView()).performItemClick(null, 1, 1);
        Launch.idle();
        // The first article opened asks to download the whole dictionary; the prompt is declined
        // so the article can be reached.
        Launch.declineDownloadPrompt();
        a.onBackPressed();
        Launch.idle();
        ((ListView) details(a).getView()).performItemClick(null, 1, 1);
        Launch.idle();
        // recreate destroys and rebuilds the activity as a configuration change does. The query,
        // the Spanish input hint, the article pager and the language bar must all come back, and
        // back must return to the same filtered list.
        a = Launch.controller.recreate().get();
        Launch.idle();
        assertEquals("casa", a.getSearchView().getQuery().toString());
        assertEquals("es", ((EditText) a.getSearchView().getChildAt(0)).getImeHintLocales().get(0).getLanguage());
        assertTrue(details(a) instanceof WordPagerFragment);
        assertEquals(View.VISIBLE, a.findViewById(R.id.relativeLanguageBar).getVisibility());
        assertEquals("Spanish-English", ((TextView) a.findViewById(R.id.textLanguageFirst)).getText().toString());
        a.onBackPressed();
        Launch.idle();
        assertEquals(List.of("cama", "casa"), shown(a));
    }

    @Test
    public void filterEdges() {
        // With ads off, getCount equals the word count, so rows and words line up.
        WordListAdapter.showAds = false;
        WordListAdapter ad = new WordListAdapter();
        ad.setDictionary("enes");
        assertEquals(30, ad.getCount());
        ad.setFilter("BA");
        assertEquals(5, ad.getWordCount());
        assertEquals("enes?idx=1", ad.getItem(0));
        // The first match links to index 1 and the fifth match has id 5.
        assertEquals(5, ad.getItemId(4));
        ad.setFilter("bathtub");
        assertEquals(0, ad.getCount());
        ad.setFilter("water");
        assertEquals(29, ad.getItemId(0));
        // A null filter restores the full list of 30, and an unknown dictionary id gives an empty
        // list rather than an error.
        ad.setFilter(null);
        assertEquals(30, ad.getCount());
        ad.setDictionary("nosuch");
        assertEquals(0, ad.getCount());
    }

    @Test
    public void nearbyWordsFoundAcrossAdRows() throws Exception {
        // A downloaded copy of 200 words is read instead of the asset.
        File file = DictionarySettings.getInstance(RuntimeEnvironment.getApplication()).getDownloadFile("enes");
        file.getParentFile().mkdirs();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            // Each line is index|word|text, from 0|w1000|x up to 199|w1199|x.
            sb.append(i).append("|w").append(1000 + i).append("|x\n");
        }
        Files.writeString(file.toPath(), sb);
        MainActivity a = Launch.start(null);
        WordListAdapter.showAds = true;
        WordListAdapter ad = new WordListAdapter();
        ad.setDictionary("enes");
        assertEquals(200, ad.getWordCount());
        // With ads on, 19 ad rows are mixed in, giving 219 rows for 200 words, and row 10 is one
        // of them.
        assertEquals(219, ad.getCount());
        assertEquals(1, ad.getItemViewType(10));
        // Rows past getWordCount() are outside collectNearbyWords' search range.
        for (int id = 0; id <= 181; id++) {
            ArrayList<String> words = new ArrayList<>();
            int pos = a.collectNearbyWords(ad, "enes?idx=" + id, words);
            assertEquals("enes?idx=" + id, words.get(pos));
            // substring(9) drops the nine characters of "enes?idx=", leaving the number. The loop
            // then requires consecutive indexes, so no ad row slipped into the collected words and
            // the requested word sits at the returned position.
            int first = Integer.parseInt(words.get(0).substring(9));
            for (int i = 0; i < words.size(); i++) {
                assertEquals("enes?idx=" + (first + i), words.get(i));
            }
        }
        WordListAdapter.showAds = false;
    }
}
