/*
 * Offers the remove-ads purchase and remembers in preferences that it was shown, which wasShown
 * reports. Confirming starts a billing purchase of remove_ads; declining just closes.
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
import com.fenlerel.msdict.viewer.R;

public class RemoveAdsDialog extends DialogFragment {
    public static final String TAG = "RemoveAdsDialog";

    public static boolean wasShown(Context c) {
        return MSDictApp.getPreferences(c).getBoolean("remove_ads_shown", false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity a = getActivity();
        // Recorded when the dialog is built, not when the user answers, so a dialog closed without
        // a choice still counts as shown.
        MSDictApp.getPreferences(a).edit().putBoolean("remove_ads_shown", true).apply();
        return new AlertDialog.Builder(a).setMessage(R.string.buy_remove_ads_text)
                .setPositiveButton(R.string.buy_remove_ads, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Billing.getInstance().purchase(a, "remove_ads");
                    }
                })
                .setNegativeButton(R.string.buy_not_now, null).create();
    }
}
