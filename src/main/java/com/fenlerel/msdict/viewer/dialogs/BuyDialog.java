/*
 * Offers the premium purchase in an alert with three buttons that share one listener, which
 * dispatches on the pressed button. Positive starts a billing purchase of premium, and neutral
 * asks the host activity for card payment. Negative offers another app or just closes, depending
 * on a resource flag.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

public class BuyDialog extends DialogFragment {
    public static final String TAG = "BuyDialog";

    public static boolean isOfferAppEnabled(Context c) {
        return c.getResources().getBoolean(R.bool.buy_offer_app_enabled);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must implement MSDictApp.BillingCallback and, when the offer flag is set, be a
        // MainActivity; otherwise the casts in the listener throw.
        final Activity a = getActivity();
        // Read once, so the negative button's label and its click behaviour always agree.
        final boolean offer = isOfferAppEnabled(a);
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Billing.getInstance().purchase(a, "premium");
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    ((MSDictApp.BillingCallback) a).openCardPayment();
                } else if (offer) {
                    ((MainActivity) a).offerInstallApp();
                }
            }
        };
        return new AlertDialog.Builder(a).setTitle(R.string.buy_title).setMessage(R.string.buy_text)
                .setPositiveButton(R.string.buy_btn, click)
                .setNeutralButton(R.string.buy_card, click)
                .setNegativeButton(offer ? R.string.buy_offer : R.string.buy_not_now, click)
                .create();
    }
}
