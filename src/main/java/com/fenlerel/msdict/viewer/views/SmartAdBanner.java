/*
 * A text banner that stays hidden until loadAd finds ads enabled through AdsManager, and that
 * calls the premium listener when tapped. Each banner that loads with ads enabled keeps one g and
 * adds it to the static facebookAds list. destroy removes that entry again.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.g;
import com.fenlerel.msdict.helpers.AdsManager;
import com.fenlerel.msdict.viewer.R;

import java.util.ArrayList;

/** Ad stand-in: a house banner that asks for premium when tapped. */
public class SmartAdBanner extends TextView {
    /**
     * Shared by every banner in the process: loadAd adds entries and destroy removes them.
     */
    public static ArrayList<g> facebookAds = new ArrayList<g>();
    private OnGoPremiumListener listener;
    private g ad;

    public interface OnGoPremiumListener {
        void onBuyRequested();
    }

    public SmartAdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.buy_ad_banner);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBuyRequested();
                }
            }
        });
    }

    public void setOnGoPremiumListener(OnGoPremiumListener l) {
        listener = l;
    }

    public void loadAd(Activity a) {
        boolean enabled = AdsManager.areAdsEnabled(a);
        setVisibility(enabled ? VISIBLE : GONE);
        // Creates at most one g per banner. A later call with ads disabled hides the view but
        // leaves the entry registered.
        if (enabled && ad == null) {
            ad = new g();
            facebookAds.add(ad);
        }
    }

    public boolean isLoaded() {
        // False after destroy or while the banner is hidden.
        return ad != null && getVisibility() == VISIBLE;
    }

    public void pause() {
    }

    public void destroy() {
        facebookAds.remove(ad);
        ad = null;
    }
}
