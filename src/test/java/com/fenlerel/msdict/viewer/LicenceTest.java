/*
 * Covers the licence agreement, a predefined licence key that the licence server refuses, an
 * expired trial, the camera-to-OCR lookup, the online user guide and the Play services check.
 * firstRun starts MainActivity bare so the licence dialog stays open. licence returns that dialog
 * only when it is the latest one showing with the agreement title, and null otherwise. Cases that
 * do not concern the licence use Launch.start instead. State changed for a case
 * (Billing.adSupported, a key file, the local licence server) is reset in finally blocks.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.helpers.Screen;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.services.License;
import com.fenlerel.msdict.stubs.LicenseServer;
import com.fenlerel.msdict.viewer.views.SearchView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences MainActivity reads, so values written here reach the activity and the
     * activity's own writes can be asserted.
     */
    private final SharedPreferences prefs = MSDictApp.getPreferences(app);

    private MainActivity firstRun() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        Launch.idle();
        return a;
    }

    private AlertDialog licence(MainActivity a) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown yet, when it is closed, or when the latest one is a
        // different dialog.
        boolean shown = d != null && d.isShowing()
                && a.getString(R.string.license_agreement_title).equals(shadowOf(d).getTitle().toString());
        return shown ? d : null;
    }

    @Test
    public void agreementOnFirstRunAcceptRemembered() {
        MainActivity a = firstRun();
        AlertDialog d = licence(a);
        assertEquals(a.getString(R.string.btn_decline), d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(a.getString(R.string.btn_accept), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertFalse(d.isShowing());
        assertFalse(prefs.getBoolean("show_license_agreement", true));
        // Clearing the shadow's record stops the second first run from seeing the first run's
        // dialog as the latest one.
        ShadowAlertDialog.reset();
        assertNull(licence(firstRun()));
    }

    @Test
    public void predefinedKeyRefusedOnFirstRunCloses() throws Exception {
        File key = new File(app.getExternalFilesDir(null), "predefined.key");
        // The file ends with a newline, and the next assertion shows that getPredefinedKey returns
        // the key without it.
        Files.writeString(key.toPath(), "TEST-KEY\n");
        LicenseServer.start(18081);
        try {
            assertEquals("TEST-KEY", License.getInstance().getPredefinedKey());
            MainActivity a = firstRun();
            licence(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The key check finishes off the main thread. This loop polls at most 250 times at 20
            // ms, about five seconds, draining the looper so the check's results reach the UI; the
            // assertion below fails if the flag never appears.
            for (int i = 0; i < 250 && !prefs.getBoolean("predefined-key-checked", false); i++) {
                Thread.sleep(20);
                Launch.idle();
            }
            assertTrue(prefs.getBoolean("predefined-key-checked", false));
            // A refused key on first run closes the activity and leaves neither a stored key nor
            // premium.
            assertTrue(a.isFinishing());
            assertFalse(License.getInstance().hasKey());
            assertFalse(MSDictApp.isPremium(app));
        } finally {
            LicenseServer.stop();
            key.delete();
        }
    }

    @Test
    public void expiredTrialShowsAboutWithBuyOnAWord() {
        MainActivity a = Launch.start(null);
        // 8 × 86400000 ms puts the trial start eight days before now, so the trial counts as over.
        prefs.edit().putLong("trial-start", System.currentTimeMillis() - 8 * 86400000L).commit();
        // The expired-trial path is exercised with ad support off. The value is restored in
        // finally because it is a static field that other tests read.
        Billing.adSupported = false;
        try {
            a.getSearchView().setQuery("b", false);
            Launch.idle();
            ListView list = (ListView) a.getSupportFragmentManager().findFragmentById(R.id.details_pane).getView();
            // Opening the word at row 3 of the results for "b" must show the about screen as a
            // dialog with a buy button.
            list.performItemClick(null, 3, list.getItemIdAtPosition(3));
            Launch.idle();
            AboutDictionaryFragment about = (AboutDictionaryFragment)
                    a.getSupportFragmentManager().findFragmentByTag("AboutDictionaryFragment");
            assertTrue(about.getShowsDialog());
            assertNotNull(about.getView().findViewById(R.id.lists_buy));
        } finally {
            Billing.adSupported = true;
        }
    }

    @Test
    public void cameraOpensOcrWhichLooksUpTheWord() {
        MainActivity a = Launch.start(null);
        SearchView search = a.findViewById(R.id.search_view);
        // Child 2 of the search view is the camera button.
        search.getChildAt(2).performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(OcrCaptureActivity.class.getName(), camera.getComponent().getClassName());
        int width = Screen.getSize(a).x;
        assertTrue(width > 0);
        // The screen width is handed to the OCR screen as an extra, and the OCR screen uses it as
        // the width of its preview.
        assertEquals(width, camera.getIntExtra("width", -1));

        OcrCaptureActivity ocr = Robolectric.buildActivity(OcrCaptureActivity.class, camera).setup().get();
        assertEquals(width, ocr.findViewById(R.id.ocr_preview).getLayoutParams().width);
        ((EditText) ocr.findViewById(R.id.ocr_text)).setText(" house ");
        ocr.findViewById(R.id.ocr_lookup).performClick();
        Intent search2 = shadowOf(ocr).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), search2.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search2.getAction());
        assertEquals("house", search2.getStringExtra("query"));
        assertTrue(ocr.isFinishing());
    }

    @Test
    public void helpOpensGuideOnlineElseNoConnection() {
        MainActivity a = Launch.start(null);
        Launch.drawer(a, 502);
        Intent guide = shadowOf(a).getNextStartedActivity();
        assertEquals(UserGuideActivity.class.getName(), guide.getComponent().getClassName());
        UserGuideActivity g = Robolectric.buildActivity(UserGuideActivity.class, guide).setup().get();
        WebView web = (WebView) ((ViewGroup) g.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:18083/guide.html", shadowOf(web).getLastLoadedUrl());

        // With no active network, the same drawer item starts nothing and shows the no-connection
        // dialog instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Launch.drawer(a, 502);
        assertNull(shadowOf(a).getNextStartedActivity());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.title_no_connection), shadowOf(d).getTitle().toString());
    }

    @Test
    public void checkPlayServicesAnswers() {
        MainActivity a = Launch.start(null);
        // Robolectric has no signed Play services: the real library answers SERVICE_INVALID (9).
        assertFalse(MainActivity.checkPlayServices(a));
    }
}
