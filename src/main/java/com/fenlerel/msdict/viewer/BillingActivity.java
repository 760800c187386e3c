/*
 * Starts Billing when created and maps its callbacks onto three abstract hooks: data changed,
 * dictionary loaded while premium is held, and list refresh. It also counts usage on every pause,
 * and turns a stored licence key into the premium flag.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.services.License;
import com.fenlerel.msdict.viewer.data.UsageCounter;

import java.util.ArrayList;

/**
 * Joins an activity to Billing: starts it and turns its events into the hooks subclasses override.
 */
public abstract class BillingActivity extends AppCompatActivity implements
        MSDictApp.RefreshListener, Billing.Listener {

    protected boolean billingUnavailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Billing.getInstance().start(this, this);
    }

    @Override
    protected void onPause() {
        // Counts each time the activity leaves the foreground, before the superclass pause runs.
        UsageCounter.getInstance(this).increment();
        super.onPause();
    }

    @Override
    public void onBillingReady() {
        onDataChanged();
    }

    @Override
    public void onBillingUpdated() {
        if (Billing.hasPremium(this)) {
            // With premium, the dictionary is reloaded before the general data refresh.
            onDictionaryLoaded();
        }
        onDataChanged();
    }

    @Override
    public void onListReceived(ArrayList<String> list) {
        onListRefresh();
    }

    @Override
    public void onResumeRefresh() {
        refreshLicense();
    }

    public void refreshLicense() {
        if (License.getInstance().hasKey()) {
            // Only ever sets the flag; a missing key leaves an earlier activation in place.
            MSDictApp.premiumActivated = true;
        }
    }

    /**
     * Ready unless the last promo check found billing unavailable; onBillingReady then reruns it.
     */
    public boolean isBillingReady() {
        return !billingUnavailable;
    }

    /**
     * The card payment's result goes to billing, which updates the purchases when it was paid.
     */
    public void handleBillingResult(int resultCode, Intent data) {
        // The request code is fixed at 4101, and onBillingUpdated runs only when billing claims
        // the result.
        if (Billing.getInstance().handleActivityResult(4101, resultCode, data)) {
            onBillingUpdated();
        }
    }

    protected abstract void onDictionaryLoaded();

    protected abstract void onDataChanged();

    protected abstract void onListRefresh();
}
