/*
 * Loads the card-payment page from a string resource into a full-screen WebView, with a centered
 * spinner above it. Two intent extras decide whether the spinner shows while the page loads and
 * whether load errors appear as a toast with their description.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

/** The card-payment page; closed without payment it returns RESULT_CANCELED. */
public class PayWithCardWebActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean showError = getIntent().getBooleanExtra("show_error_on_warning", false);
        final ProgressBar bar = new ProgressBar(this);
        // A missing extra reads as false, so by default the spinner is hidden.
        bar.setVisibility(getIntent().getBooleanExtra("show_progress_bar", false) ? View.VISIBLE : View.GONE);
        WebView web = new WebView(this);
        setContentView(web);
        // addContentView puts the bar on top of the WebView; -2 is WRAP_CONTENT in both
        // directions.
        addContentView(bar, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every page that finishes loading, including later navigations inside
                // the WebView.
                bar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int code, String description, String url) {
                bar.setVisibility(View.GONE);
                // An error always hides the spinner, but the toast appears only when the extra
                // asked for it.
                if (showError) {
                    Toast.makeText(PayWithCardWebActivity.this, description, Toast.LENGTH_LONG).show();
                }
            }
        });
        web.loadUrl(getString(R.string.card_payment_url));
    }
}
