/*
 * Drives MainActivity's purchase, rating, sharing and ad flows end to end under Robolectric. Each
 * case starts through Launch.start, so the licence and the startup buy screen are already out of
 * the way. Three helpers find a dialog fragment by tag, press one of its AlertDialog buttons and
 * then drain the main looper, and read the next activity MainActivity started. Every UI action is
 * followed by Launch.idle so that posted work has run before anything is asserted, and drawer
 * items are reached by item id through Launch.drawer.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.viewer.dialogs.BuyDialog;
import com.fenlerel.msdict.viewer.dialogs.OfferAppDialog;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuyTest {

    static DialogFragment dialog(MainActivity a, String tag) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Assumes the fragment with this tag is showing an AlertDialog; a missing tag throws
     * NullPointerException. The idle call lets the click's posted work finish before the caller
     * asserts.
     */
    static void click(MainActivity a, String tag, int button) {
        ((AlertDialog) dialog(a, tag).getDialog()).getButton(button).performClick();
        Launch.idle();
    }

    /**
     * Each call consumes one entry of the shadow's started-activity queue, so a second call
     * returns the following entry or null.
     */
    static Intent started(MainActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void goPremiumOpensBuyScreenAndPurchaseStaysUnpaid() {
        MainActivity a = Launch.start(null);
        // Drawer item 104 is the one that premiumRemovesAdsAndGoPremium shows disappearing once
        // premium is set.
        Launch.drawer(a, 104);
        click(a, BuyDialog.TAG, AlertDialog.BUTTON_POSITIVE);
        assertEquals("purchase not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(MSDictApp.isPremium(a));
    }

    @Test
    public void cardPaymentCancelledChangesNothing() {
        MainActivity a = Launch.start(null);
        Launch.drawer(a, 104);
        click(a, BuyDialog.TAG, AlertDialog.BUTTON_NEUTRAL);
        // The neutral button opens the card-payment screen for a result. The recorded request is
        // read back so it can be replayed into a real PayWithCardWebActivity and its result fed to
        // MainActivity.
        var req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(4101, req.requestCode);
        var pay = Robolectric.buildActivity(PayWithCardWebActivity.class, req.intent).setup().get();
        // The payment screen's WebView is the first child of the content frame, and its last
        // loaded URL shows which page it opened.
        WebView web = (WebView) ((FrameLayout) pay.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:18082/pay", shadowOf(web).getLastLoadedUrl());
        // Finishing without setResult leaves the default RESULT_CANCELED. receiveResult then
        // delivers that result to MainActivity against the original request intent.
        pay.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        Launch.idle();
        assertFalse(MSDictApp.isPremium(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.smartAdBanner).getVisibility());
    }

    @Test
    public void buyIntentShowsBuyScreenOnce() {
        MainActivity a = Launch.start(null);
        // Delivers the buy action as a new intent to the already running activity, which shows the
        // buy screen.
        a.onNewIntent(new Intent("com.fenlerel.msdict.intent.action.BUY"));
        Launch.idle();
        dialog(a, BuyDialog.TAG).dismiss();
        Launch.idle();
        // Running the launch-state handling again after the dialog was dismissed must not reopen
        // it, so the buy action is acted on only once.
        a.handleLaunchState();
        Launch.idle();
        assertNull(dialog(a, BuyDialog.TAG));
    }

    @Test
    public void commercialScreensRotate() throws Exception {
        MainActivity a = Launch.start(null);
        // showCommercialScreen is private, so it is reached by reflection. Each call must show the
        // next screen in the order buy, remove ads, offer app, then buy again.
        Method m = MainActivity.class.getDeclaredMethod("showCommercialScreen");
        m.setAccessible(true);
        for (String tag : new String[]{BuyDialog.TAG, RemoveAdsDialog.TAG, OfferAppDialog.TAG, BuyDialog.TAG}) {
            m.invoke(a);
            Launch.idle();
            assertNotNull(tag, dialog(a, tag));
            if (tag == OfferAppDialog.TAG) {
                click(a, tag, AlertDialog.BUTTON_POSITIVE);
                assertEquals("market://details?id=com.fenlerel.pdfscanner", started(a).getDataString());
            } else {
                // Other screens are dismissed so that a later lookup by the same tag cannot pass
                // on a leftover fragment. The offer screen is closed by its positive button
                // instead, which opens the store page of the other app.
                dialog(a, tag).dismiss();
                Launch.idle();
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rateShowsDialogOrStorePage() throws Exception {
        MainActivity a = Launch.start(null);
        Launch.drawer(a, 401);
        // With rate_dialog_enabled at its default, drawer item 401 shows the rating dialog, and
        // its positive button opens the first store link.
        click(a, "Rate Dialog Fragment", AlertDialog.BUTTON_POSITIVE);
        assertEquals(StoreLinks.URIS[0], started(a).getDataString());
        // The flag is turned off by writing into the private values map of the shared instance
        // through reflection. With it off, the same drawer item skips the dialog and opens this
        // app's store page directly.
        Field f = FirebaseRemoteConfig.class.getDeclaredField("values");
        f.setAccessible(true);
        ((Map<String, String>) f.get(FirebaseRemoteConfig.getInstance())).put("rate_dialog_enabled", "false");
        try {
            Launch.drawer(a, 401);
            assertNull(dialog(a, "Rate Dialog Fragment"));
            assertEquals("market://details?id=com.fenlerel.msdict.viewer", started(a).getDataString());
        } finally {
            // Resetting to the XML defaults in finally keeps the turned-off flag from staying in
            // the shared singleton after this test.
            FirebaseRemoteConfig.getInstance().setDefaults(a, R.xml.remote_config_defaults);
        }
    }

    @Test
    public void shareStartsShareIntent() {
        MainActivity a = Launch.start(null);
        Launch.drawer(a, 402);
        // Sharing starts a chooser that wraps an ACTION_SEND intent whose text carries the second
        // store link.
        Intent chooser = started(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(StoreLinks.URIS[1]));
    }

    @Test
    public void premiumRemovesAdsAndGoPremium() {
        MainActivity a = Launch.start(null);
        View banner = a.findViewById(R.id.smartAdBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Setting premium must hide the smart banner and drop item 104 from the drawer.
        Billing.setPremium(a, true);
        Launch.idle();
        assertEquals(View.GONE, banner.getVisibility());
        ListView drawer = a.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            assertNotEquals(104, drawer.getItemIdAtPosition(i));
        }
    }
}
