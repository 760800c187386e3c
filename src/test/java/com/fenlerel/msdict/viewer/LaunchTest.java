/*
 * Checks the first launcher start of MainActivity built without the Launch helper, so the licence
 * dialog is still open. The details pane must hold HomeFragment and the drawer must list twelve
 * items in a fixed id order. The licence agreement dialog must be showing with its title,
 * agreement text and Decline button.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsHomeDrawerAndLicenceOnFirstRun() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Launch.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof HomeFragment);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Each id is compared with the drawer row at the same position, so an added, removed or
        // moved item fails here.
        long[] ids = {100, 101, 102, 104, 201, 202, 301, 401, 402, 501, 502, 503};
        assertEquals(ids.length, drawer.getCount());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], drawer.getItemIdAtPosition(i));
        }
        // The licence is expected to be the most recent AlertDialog after the first start.
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(licence.isShowing());
        assertEquals(activity.getString(R.string.license_agreement_title), shadowOf(licence).getTitle().toString());
        assertTrue(shadowOf(licence).getMessage().toString().contains("LICENCE AGREEMENT"));
        assertEquals("Decline", licence.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
