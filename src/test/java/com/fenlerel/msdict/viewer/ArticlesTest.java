/*
 * Robolectric tests that drive MainActivity through intents, search input, list clicks, link taps
 * in the article web view and back presses. After each step they check which fragment fills the
 * details pane, what HTML the web view loaded last and what the search field holds. Helpers find
 * the web view of the page in view inside a WordPagerFragment, simulate a link tap through the web
 * view client, and start the activity with a view intent. Two tests reach private MainActivity
 * methods through reflection to check page navigation and index parsing.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.fenlerel.msdict.engine.html.links.Link;
import com.fenlerel.msdict.engine.html.links.LinkTarget;
import com.fenlerel.msdict.viewer.dialogs.BuyDialog;
import com.fenlerel.msdict.viewer.text.WordFormatter;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

    private static Fragment details(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    /** The web view of the shown page (the pager's page in view). */
    private static WebView web(MainActivity a) {
        // For a pager, takes the child page whose user-visible hint is set, which the state
        // adapter sets on the current page. If several have it set, the last one in the list wins.
        Fragment f = details(a);
        if (f instanceof WordPagerFragment) {
            for (Fragment page : f.getChildFragmentManager().getFragments()) {
                if (page.getUserVisibleHint()) f = page;
            }
        }
        // A fragment whose root view is the web view is used directly; otherwise the web view is
        // looked up by id inside the root.
        return f.getView() instanceof WebView ? (WebView) f.getView() : f.getView().findViewById(R.id.article_web);
    }

    private static String html(MainActivity a) {
        // Reads the data of the last loadDataWithBaseURL call, so checks always see the most
        // recent page.
        return shadowOf(web(a)).getLastLoadDataWithBaseURL().data;
    }

    private static String query(MainActivity a) {
        return a.getSearchView().getQuery().toString();
    }

    private static void tap(MainActivity a, String href) {
        WebView w = web(a);
        // Calls the client's override hook directly instead of rendering, which tests link routing
        // without a page load.
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, href);
        Launch.idle();
    }

    private static MainActivity open(String link) {
        return Launch.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Test
    public void wordFromListOpensItsArticleInPager() {
        MainActivity a = Launch.start(null);
        a.getSearchView().setQuery("b", false);
        Launch.idle();
        ListView list = (ListView) details(a).getView();
        // Clicks the fourth row of the list for query b; the checks below expect that row to open
        // the article containing banco.
        list.performItemClick(null, 3, list.getItemIdAtPosition(3));
        Launch.idle();
        assertTrue(details(a) instanceof WordPagerFragment);
        assertTrue(html(a).contains("banco"));
        // The first article asks for the download; the next one fills the search.
        Launch.declineDownloadPrompt();
        // Back returns to the list so the same row can be clicked a second time.
        a.onBackPressed();
        Launch.idle();
        list = (ListView) details(a).getView();
        list.performItemClick(null, 3, list.getItemIdAtPosition(3));
        Launch.idle();
        // On the second opening, the search field holds the headword of the clicked entry.
        assertEquals("bank", query(a));
    }

    @Test
    public void viewIntentOpensWordByHeadword() {
        // A link carrying only a q parameter finds the word by headword. A word not found still
        // gets a page that says so.
        MainActivity a = open("msdict:?q=night");
        assertTrue(html(a).contains("noche"));
        assertEquals("night", query(a));
        // The LOCATE action delivered to a running activity opens the new word as well.
        a.onNewIntent(new Intent("com.fenlerel.msdict.intent.action.LOCATE", Uri.parse("msdict:?q=sun")));
        Launch.idle();
        assertTrue(html(a).contains("sol"));
        a = open("msdict:?q=zebra");
        assertTrue(html(a).contains("zebra"));
        assertTrue(html(a).contains("not in this dictionary"));
    }

    @Test
    public void locateAtColdStartOpensItsWord() {
        MainActivity a = Launch.start(new Intent("com.fenlerel.msdict.intent.action.LOCATE", Uri.parse("msdict:?q=milk")));
        assertTrue(html(a).contains("leche"));
        assertEquals("milk", query(a));
    }

    @Test
    public void lockedDictionaryStaysClosedWhateverTheLinkForm() {
        MainActivity a = Launch.start(null);
        // A link to a locked dictionary written with a doubled scheme must show the buy dialog,
        // keep the home screen and add nothing to the recent list.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:msdict:enit?idx=1")));
        Launch.idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(BuyDialog.TAG));
        assertTrue(details(a) instanceof HomeFragment);
        assertTrue(Favorites.read(a, "recent").isEmpty());
        // A list that holds a locked link opens no content either.
        a.getSharedPreferences("lists", 0).edit().putString("recent", "bad\tenit?idx=1\n").commit();
        Launch.drawer(a, 201);
        ((ListView) details(a).getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        Launch.idle();
        // The locked article's text must not reach the web view.
        assertFalse(html(a).contains("cattivo"));
    }

    @Test
    public void articleLinksOpenTopicsFavoritesAndOtherApps() {
        MainActivity a = open("msdict:enes?idx=29");
        // A topic link opens the special topics screen and a bookmarks link opens the favorites
        // screen. A web link leaves the app through a view intent that carries the same address.
        tap(a, "msdict:enes/1/0/numbers");
        assertTrue(details(a) instanceof SpecialTopicsFragment);
        assertTrue(html(a).contains("dos"));
        tap(a, "msdict://bookmarks/x");
        assertTrue(details(a) instanceof FavoritesFragment);
        a = open("msdict:enes?idx=9");
        tap(a, "https://example.org/reading");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://example.org/reading", next.getDataString());
    }

    @Test
    public void searchIntentFillsSearchAfterLookupHelpOnce() {
        MainActivity a = Launch.start(null);
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "bank")
                .putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
        a.onNewIntent(search);
        Launch.idle();
        // With the lookup-help flag set and help never shown, the query waits for the help dialog;
        // pressing its positive button then applies it.
        assertEquals("", query(a));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertEquals("bank", query(a));
        // Once help is marked as shown, a second search intent fills the field at once.
        assertFalse(LookupHelpDialog.shouldShow(a));
        a.onNewIntent(search.putExtra("query", "sea"));
        Launch.idle();
        assertEquals("sea", query(a));
    }

    @Test
    public void backGoesBackWithinArticleFirst() throws Exception {
        MainActivity a = open("msdict:enes?idx=1");
        // Following a link inside an article and then pressing back returns to the previous
        // article and restores its headword in the search field.
        tap(a, "msdict:enes?idx=20");
        assertTrue(html(a).contains("bueno"));
        a.onBackPressed();
        Launch.idle();
        assertTrue(html(a).contains("malo"));
        assertEquals("bad", query(a));
        // showWordPage is private, so reflection calls it twice. One back press then returns from
        // the second page to the first, which the details pane holds as an ArticleFragment.
        Method page = MainActivity.class.getDeclaredMethod("showWordPage", String.class);
        page.setAccessible(true);
        page.invoke(a, "enes?idx=4");
        page.invoke(a, "enes?q=sun");
        assertTrue(html(a).contains("sol"));
        a.onBackPressed();
        assertTrue(details(a) instanceof ArticleFragment);
        assertTrue(html(a).contains("banco"));
    }

    @Test
    public void linkAndTargetParsing() throws Exception {
        // Parameter values stay percent-encoded, and toString gives back the input unchanged.
        Link l = Link.parse("msdict:enes?idx=3&q=a%20b");
        assertEquals("msdict", l.getScheme());
        assertEquals("enes", l.getPath());
        assertEquals("3", l.getParam("idx"));
        assertEquals("a%20b", l.getParam("q"));
        assertNull(l.getParam("x"));
        assertEquals("msdict:enes?idx=3&q=a%20b", l.toString());
        // A colon after the query mark does not count as a scheme, and a leading double slash
        // stays in the path.
        assertNull(Link.parse("enes?q=a:b").getScheme());
        assertEquals("//bookmarks/x", Link.parse("//bookmarks/x").getPath());
        assertNull(Link.parse("//bookmarks/x").getScheme());
        assertEquals("https", Link.parse("https://example.org/a").getScheme());
        assertEquals("", Link.parse("msdict:?q=a").getPath());
        // A target has the form dictionary/type/flags/name. A missing part or a non-numeric type
        // gives null.
        LinkTarget t = LinkTarget.parse("enes/1/0/numbers");
        assertEquals("enes", t.getDictId());
        assertEquals(1, t.getType());
        assertEquals(0, t.getFlags());
        assertEquals("numbers", t.getName());
        assertNull(LinkTarget.parse("enes"));
        assertNull(LinkTarget.parse("//bookmarks/x"));
        assertNull(LinkTarget.parse("enes/a/0/x"));
        assertEquals("bank", WordFormatter.format("<b>bank</b> 2"));
        Method parse = MainActivity.class.getDeclaredMethod("parseIndex", String.class);
        parse.setAccessible(true);
        MainActivity a = Launch.start(null);
        // parseIndex reads idx only after a query mark. It returns the number when present, and -1
        // with no query mark, with no idx, or for null.
        assertEquals(12, parse.invoke(a, "x?idx=12"));
        assertEquals(-1, parse.invoke(a, "idx=12&y=1"));
        assertEquals(-1, parse.invoke(a, "x?q=a"));
        assertEquals(-1, parse.invoke(a, (Object) null));
    }
}
