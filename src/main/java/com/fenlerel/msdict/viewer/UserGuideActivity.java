/*
 * Shows the user guide page from a string resource in a full-screen WebView. The plain
 * WebViewClient keeps link taps loading inside this WebView instead of passing them to another
 * app.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UserGuideActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        web.loadUrl(getString(R.string.user_guide_url));
    }
}
