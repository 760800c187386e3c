/*
 * Explains lookups once, then runs the lookup it was created for, taken from the "query" and
 * "mode" arguments. shouldShow reads the "lookup_help_seen" flag from default preferences. Any way
 * of leaving the dialog, OK or cancel, sets that flag and then calls MainActivity: "define" mode
 * opens the query as a link, any other mode shows it as a search.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/** Explains looking up once, then goes on with the lookup it was shown for. */
public class LookupHelpDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = "LookupHelpDialog";
    private static final String SEEN = "lookup_help_seen";

    /**
     * True until a dismissal has stored the flag.
     */
    public static boolean shouldShow(Context context) {
        return !MSDictApp.getPreferences(context).getBoolean(SEEN, false);
    }

    public static LookupHelpDialog newInstance(String query, String mode) {
        LookupHelpDialog dialog = new LookupHelpDialog();
        Bundle args = new Bundle();
        args.putString("query", query);
        args.putString("mode", mode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lookup_help_title)
                .setMessage(R.string.lookup_help_text)
                .setPositiveButton(android.R.string.ok, this)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a tap outside counts as OK, so the flag is still set and the lookup still runs.
        onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MSDictApp.getPreferences(getActivity()).edit().putBoolean(SEEN, true).apply();
        MainActivity activity = (MainActivity) getActivity();
        String query = getArguments().getString("query");
        // The constant is compared first, so a null mode goes to showQuery.
        if ("define".equals(getArguments().getString("mode"))) {
            activity.openLink(null, query);
        } else {
            activity.showQuery(query, false);
        }
    }
}
