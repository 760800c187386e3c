/*
 * Holds only a static helper. show builds a plain-text send intent whose text includes the second
 * of StoreLinks.URIS and opens it through the system chooser.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.StoreLinks;

public class ShareDialog extends DialogFragment {
    public static void show(Activity a) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, a.getString(R.string.buy_share_text, StoreLinks.URIS[1]));
        a.startActivity(Intent.createChooser(send, a.getString(R.string.buy_share)));
    }
}
