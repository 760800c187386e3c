/*
 * Launches MainActivity under Robolectric with an intent built from the action, data and query
 * system properties, runs pending main-looper work, then prints the toolbar title, the search
 * query and the visible text of the details pane and of each showing dialog. print walks a view
 * tree depth-first and writes one line per visible, non-empty TextView or loaded WebView.
 */
package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app in Robolectric and prints its screen: mvn test -Dtest=Start [-Daction=A] [-Ddata=URI] [-Dquery=Q] */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
        if (System.getProperty("data") != null) intent.setData(Uri.parse(System.getProperty("data")));
        if (System.getProperty("query") != null) intent.putExtra("query", System.getProperty("query"));
        // Only the default MAIN action gets the launcher category; any other action is delivered
        // as a plain intent.
        if (intent.getAction().equals(Intent.ACTION_MAIN)) intent.addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs posted tasks, such as the Billing stub's onBillingReady callback, so their screen
        // updates appear before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== Toolbar: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        System.out.println("== Search: " + activity.getSearchView().getQuery());
        System.out.println("== Screen:");
        print(activity.findViewById(R.id.details_pane));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== Dialog:");
                print(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void print(View view) {
        // WebView is itself a ViewGroup, so it is tested before the ViewGroup branch; a WebView
        // with no loaded data falls through and has its children walked.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView && view.isShown() && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            // Turns the HTML last given to loadDataWithBaseURL into plain text, dropping tags.
            System.out.println("  " + Html.fromHtml(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data).toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
