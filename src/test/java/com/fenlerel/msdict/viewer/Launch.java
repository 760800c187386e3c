/*
 * Starts MainActivity from the launcher intent or a given one, accepts the licence dialog if it is
 * showing, and dismisses the startup buy dialog. idle drains the main looper after each step, so
 * dialogs and fragment transactions have actually happened before the caller goes on. The
 * controller of the last start is kept in a static field so that a test can recreate the activity.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.dialogs.BuyDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Starts MainActivity as a user does: launcher intent, licence accepted, startup buy screen closed. */
final class Launch {
    /**
     * Replaced on every start; SearchTest recreates the activity through it to act out a rotation.
     */
    static ActivityController<MainActivity> controller;

    static MainActivity start(Intent intent) {
        // These statics outlive a start, so they are reset to make a second start within one test
        // behave like the first.
        MSDictApp.promoShown = false;
        MSDictApp.articleCount = 0;
        Intent i = intent != null ? intent : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setClass points any caller intent, such as a VIEW intent with a msdict URI, at
        // MainActivity.
        i.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, i).setup();
        MainActivity activity = controller.get();
        idle();
        // The licence dialog is found by its title among every dialog shown so far. Accepting it
        // also records the choice, so a later start in the same test finds no licence dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && activity.getString(R.string.license_agreement_title)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
            }
        }
        DialogFragment buy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BuyDialog.TAG);
        if (buy != null) {
            // dismissAllowingStateLoss does not throw if the activity's state has already been
            // saved.
            buy.dismissAllowingStateLoss();
            idle();
        }
        return activity;
    }

    /** Declines the download prompt that a trial's first article shows while nothing is downloaded. */
    static void declineDownloadPrompt() {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_download_whole_dict),
                String.valueOf(shadowOf(prompt).getTitle()));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks every drawer row whose item id matches. If none matches, nothing is clicked, but the
     * looper is still drained.
     */
    static void drawer(MainActivity activity, long id) {
        ListView list = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == id) {
                list.performItemClick(null, i, id);
            }
        }
        idle();
    }
}
