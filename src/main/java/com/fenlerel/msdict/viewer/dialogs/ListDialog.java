/*
 * Adds nothing to DialogFragment but a fixed tag for looking the dialog up.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.support.v4.app.DialogFragment;

/** The billing list's dialog; MainActivity only finds and dismisses it by TAG. */
public class ListDialog extends DialogFragment {
    public static final String TAG = "ListDialog";
}
