/*
 * Shows an indeterminate, non-cancelable spinner while a background thread loads the current
 * dictionary's index into DictionarySettings, then dismisses itself on the main thread. It also
 * registers with MainActivity as the cache listener, so a change reported there closes it too. A
 * dismiss listener set by the caller is called after the normal dismiss handling.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.data.DictionarySettings;

/** Shown while the current dictionary's index loads; closes when it is ready. */
public class ProgressDialogFragment extends DialogFragment implements DictionarySettings.CacheListener {
    private DialogInterface.OnDismissListener dismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside taps do nothing, so only onCacheChanged closes it.
        setCancelable(false);
        ((MainActivity) getActivity()).setCacheListener(this);
        // The thread holds the application context rather than the activity, because it may
        // outlive the activity.
        final Context context = getActivity().getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                DictionarySettings settings = DictionarySettings.getInstance(context);
                // The result is discarded: the load only fills the shared cache that
                // getCurrentIndex reads. A failed load still posts the callback, so the dialog
                // closes either way.
                settings.getIndex(settings.getCurrentDictionaryId());
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onCacheChanged();
                    }
                });
            }
        }.start();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.msg_loading_index));
        return dialog;
    }

    @Override
    public void onCacheChanged() {
        // The load may finish after the fragment is removed or after state is saved. isAdded
        // covers the first case, and dismissing with state loss allowed covers the second.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
