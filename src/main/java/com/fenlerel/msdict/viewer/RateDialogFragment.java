/*
 * Asks the user to rate the app. The rate button stores "rated" and opens the store through
 * MainActivity, which must be the host, and Later just closes the dialog.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class RateDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MainActivity a = (MainActivity) getActivity();
        return new AlertDialog.Builder(a).setMessage(R.string.buy_rate_text)
                .setPositiveButton(R.string.buy_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before the store opens, so canAskForRating and
                        // RateHelper.checkLaunches stop offering the prompt.
                        MSDictApp.getPreferences(a).edit().putBoolean("rated", true).apply();
                        a.openStoreLinks();
                    }
                })
                .setNegativeButton(R.string.buy_later, null).create();
    }
}
