/*
 * Tests the recent, favorites, bookmarks, word-of-the-day and about screens that open in the
 * details pane. Helpers open a msdict link through openLink, pick the visible article page from
 * the pager's child fragments, and read the HTML last loaded into its WebView. Other helpers open
 * a drawer list and click a row. Restarting with Launch.start between steps shows the lists are
 * stored and not only held in memory. Billing.adSupported is reset after each test because one
 * test turns it off.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.viewer.dialogs.BuyDialog;
import java.util.Calendar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private MainActivity a;

    @After
    public void tearDown() {
        Billing.adSupported = true;
    }

    private Fragment pane() {
        return a.getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    /** The article page in view. */
    private Fragment page() {
        // The pager keeps neighbouring pages as child fragments too. Only the page in view has its
        // user-visible hint set, and null comes back when no page does.
        for (Fragment p : pane().getChildFragmentManager().getFragments()) {
            if (p.getUserVisibleHint()) return p;
        }
        return null;
    }

    private String html() {
        WebView w = page().getView().findViewById(R.id.article_web);
        // Articles are written with loadDataWithBaseURL, so the data of that last call is the
        // page's HTML.
        return shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    private void show(String link) {
        a.openLink(null, link);
        Launch.idle();
    }

    private ListView list(long drawerId) {
        Launch.drawer(a, drawerId);
        return ((ListFragment) pane()).getListView();
    }

    private void tap(ListView l, int i) {
        // The position doubles as the row id.
        l.performItemClick(null, i, i);
        Launch.idle();
    }

    private String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void shownWordsAppearInRecentAndReopen() {
        a = Launch.start(null);
        // Index 11 is shown twice, yet recent holds two entries, with cat (the latest) first and
        // ball second. A repeated word therefore moves up the list instead of being added again.
        show("msdict:enes?idx=11");
        show("msdict:enes?idx=3");
        show("msdict:enes?idx=11");
        a = Launch.start(null);
        ListView l = list(201);
        assertEquals(2, l.getCount());
        assertEquals("cat", l.getItemAtPosition(0));
        assertEquals("ball", l.getItemAtPosition(1));
        tap(l, 1);
        assertTrue(html().contains("pelota"));
    }

    @Test
    public void savedWordAppearsInFavoritesAndReopens() {
        a = Launch.start(null);
        show("msdict:enes?idx=4");
        // Only the article saved with the favourite button reaches favorites; the word shown
        // afterwards does not.
        page().getView().findViewById(R.id.button_favorite).performClick();
        show("msdict:enes?idx=11");
        a = Launch.start(null);
        ListView l = list(202);
        assertEquals(1, l.getCount());
        assertEquals("bank", l.getItemAtPosition(0));
        tap(l, 0);
        assertTrue(html().contains("banco"));
    }

    @Test
    public void homeFromDrawerAfterRecentShowsHome() {
        // Starting from a VIEW link with a query, then opening recent and then home, must leave
        // home in the pane with the search box cleared.
        a = Launch.start(new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:?q=moon")));
        Launch.drawer(a, 201);
        Launch.drawer(a, 100);
        assertTrue(pane() instanceof HomeFragment);
        assertEquals("", a.getSearchView().getQuery().toString());
    }

    @Test
    public void clearDataEmptiesFavoritesBookmarksAndRecent() {
        a = Launch.start(null);
        // A bookmark is seeded as one newline-terminated line of tab-separated folder, word and
        // link in the lists preferences.
        a.getSharedPreferences("lists", 0).edit().putString("bookmarks", "food\tbread\tenes?idx=10\n").commit();
        show("msdict://bookmarks/food");
        assertEquals("bread", ((ListFragment) pane()).getListView().getItemAtPosition(0));
        show("msdict:enes?idx=4");
        page().getView().findViewById(R.id.button_favorite).performClick();
        Launch.drawer(a, 501);
        // The clear-data button on the settings screen must empty favorites and recent. Opening
        // the seeded bookmark folder afterwards must show an empty list.
        a.findViewById(R.id.button_clear_data).performClick();
        a = Launch.start(null);
        assertEquals(0, list(202).getCount());
        assertEquals(0, list(201).getCount());
        show("msdict://bookmarks/food");
        assertEquals(0, ((ListFragment) pane()).getListView().getCount());
    }

    private String wordOfDay(Calendar c) {
        // showWordOfDay takes a time in milliseconds, so the day's pick can be checked at any
        // moment of a day.
        a.showWordOfDay(c.getTimeInMillis());
        Launch.idle();
        return text(pane(), R.id.lists_title);
    }

    @Test
    public void wordOfDayStaysForTheDayAndChangesNext() {
        a = Launch.start(null);
        Launch.drawer(a, 301);
        String word = text(pane(), R.id.lists_title);
        assertTrue(text(pane(), R.id.lists_text).startsWith(word));
        Calendar c = Calendar.getInstance();
        // 00:01 and 23:01 today must both give the word already shown, while 23:01 one calendar
        // day later must give a different one.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 1);
        assertEquals(word, wordOfDay(c));
        c.set(Calendar.HOUR_OF_DAY, 23);
        assertEquals(word, wordOfDay(c));
        c.add(Calendar.DATE, 1);
        assertNotEquals(word, wordOfDay(c));
    }

    @Test
    public void aboutShowsDictionaryAndBuyReachesBuyScreen() {
        a = Launch.start(null);
        Launch.drawer(a, 503);
        assertEquals("English-Spanish", text(pane(), R.id.lists_title));
        assertTrue(text(pane(), R.id.lists_text).contains("Fenlerel"));
        assertNull(pane().getView().findViewById(R.id.lists_buy));

        Billing.adSupported = false;
        // A trial start 1 ms after the epoch is long past. With ad support off, the trial is then
        // expired and opening any word shows the about dialog with its buy button.
        MSDictApp.getPreferences(a).edit().putLong("trial-start", 1).commit();
        a = Launch.start(null);
        show("msdict:enes?idx=4");
        DialogFragment about = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("AboutDictionaryFragment");
        assertTrue(text(about, R.id.lists_text).contains("Trial expired"));
        about.getView().findViewById(R.id.lists_buy).performClick();
        Launch.idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(BuyDialog.TAG));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aboutIsADialogOnLargeScreens() {
        // Under the sw600dp qualifier the about screen is shown as a dialog, whereas on the
        // default screen it sits in the details pane.
        a = Launch.start(null);
        Launch.drawer(a, 503);
        Fragment about = a.getSupportFragmentManager().findFragmentByTag("AboutDictionaryFragment");
        assertTrue(((DialogFragment) about).getShowsDialog());
        assertEquals("English-Spanish", text(about, R.id.lists_title));
    }
}
