/*
 * Asks the user to install another app chosen by key, and on confirm opens that app's store page
 * through a market view intent. OfferApps.indexOf maps the key to an index used in both
 * OfferApps.PACKAGES and the buy_offer_names array. The two must therefore list the apps in the
 * same order.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenlerel.msdict.services.OfferApps;
import com.fenlerel.msdict.viewer.R;

public class OfferAppDialog extends DialogFragment {
    public static final String TAG = "OfferAppDialog";

    /**
     * The key goes into the arguments so the dialog can be rebuilt after recreation.
     */
    public static OfferAppDialog newInstance(String key) {
        OfferAppDialog d = new OfferAppDialog();
        Bundle b = new Bundle();
        b.putString("key", key);
        d.setArguments(b);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Precondition: the key must be known to OfferApps, since the index is used unchecked in
        // both arrays.
        int i = OfferApps.indexOf(getArguments().getString("key"));
        final String pkg = OfferApps.PACKAGES[i];
        String name = getResources().getStringArray(R.array.buy_offer_names)[i];
        return new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.buy_offer_text, name))
                .setPositiveButton(R.string.buy_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any failure to start the activity, such as no app handling market links,
                        // is only logged, and the dialog still closes.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.buy_not_now, null).create();
    }
}
