/*
 * Shows a no-connection alert whose single OK button calls the given listener. The dialog is built
 * and shown at once, and nothing keeps a reference to it.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class NoConnectionDialog {
    public static void show(Context context, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_no_connection)
                .setMessage(R.string.msg_no_connection)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
