// Stand-in for the maker's monetization helper: no interstitials, so nothing to check or refresh.
package com.fenlerel.monetization;

import android.app.Activity;

public class MonetizationHelper {
    public MonetizationHelper(Activity a) {
    }

    public boolean check(Activity a) {
        return false;
    }

    public void refresh(Activity a) {
    }

    public void destroy() {
    }
}
