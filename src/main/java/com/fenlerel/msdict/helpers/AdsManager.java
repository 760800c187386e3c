/*
 * Decides whether ads show and passes refresh requests on to activities that implement Host; the
 * shared instance holds no state.
 */
package com.fenlerel.msdict.helpers;

import android.app.Activity;
import android.content.Context;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.viewer.MSDictApp;

public class AdsManager {
    private static final AdsManager INSTANCE = new AdsManager();

    public interface Host {
        Activity getActivity();

        void setAdListener(AdListener listener);

        void onAdsRefresh();
    }

    public interface AdListener {
        void onAdsChanged();
    }

    public static AdsManager getInstance() {
        return INSTANCE;
    }

    public void refresh(Activity a) {
        if (a instanceof Host) {
            ((Host) a).onAdsRefresh();
        }
    }

    public static boolean areAdsEnabled(Context c) {
        // Ads need all three: billing must support them, and neither Billing nor the app may
        // report premium.
        return Billing.isAdSupported(c) && !Billing.hasPremium(c) && !MSDictApp.isPremium(c);
    }
}
