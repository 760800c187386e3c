/*
 * Tests downloading the whole dictionary from the settings screen against a local download server
 * that serves the app's own assets. The download button only starts DownloadService, and
 * Robolectric records the start without running it. runService therefore takes the recorded
 * intent, checks its action and runs the service by hand, while waitFor polls with the looper
 * drained until the service's work shows in the UI. Each test mounts external storage first and
 * stops the server afterwards. No network, an expired or set-back trial, and the do-not-ask-again
 * box on the download prompt are covered too.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;
import com.fenlerel.msdict.stubs.DownloadServer;
import com.fenlerel.msdict.viewer.data.DictionarySettings;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DictionarySettings dicts = DictionarySettings.getInstance(app);

    @Before
    public void setUp() throws Exception {
        // Storage is marked as mounted first because the download is written to the app's external
        // files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DownloadServer.start(18080, new File("src/main/assets"));
    }

    @After
    public void tearDown() {
        DownloadServer.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds, draining the main looper each time so
        // that results posted by the service are delivered. It fails if the condition is still
        // false at the end.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the service the app started last, as the system would. */
    private void runService(String action) {
        // Taken from the app shadow's queue of started services; the action names the step the
        // service is to run.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        // create followed by startCommand runs the service's lifecycle as the system would on a
        // start.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private boolean showing(int title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf makes a dialog with no title compare as "null" instead of throwing.
        return d != null && d.isShowing() && app.getString(title).equals(String.valueOf(shadowOf(d).getTitle()));
    }

    private AlertDialog dialog(int title) {
        assertTrue(showing(title));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private MainActivity requestDownload() {
        MainActivity a = Launch.start(null);
        Launch.drawer(a, 501);
        // The download button sits on the settings screen, which is opened by drawer item 501.
        a.findViewById(R.id.button_download).performClick();
        Launch.idle();
        return a;
    }

    private AlertDialog sizeWarning() throws Exception {
        runService("com.fenlerel.msdict.START");
        // The START step ends in the size warning dialog, which can appear after the service's
        // background work, hence the wait.
        waitFor(() -> showing(R.string.message_download_warning_title));
        return dialog(R.string.message_download_warning_title);
    }

    @Test
    public void downloadFromSettings() throws Exception {
        MainActivity a = requestDownload();
        String id = dicts.getCurrentDictionaryId();
        File asset = new File("src/main/assets/dicts/" + id + ".txt");
        AlertDialog warning = sizeWarning();
        // The message carries the file size in mebibytes: a 524288-byte asset gives 0.5, formatted
        // by the warning string.
        assertEquals(String.format(a.getString(R.string.message_download_warning_text), asset.length() / 1048576.0),
                shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        // Accepting the warning queues a RESUME start that performs the download, and the test
        // waits until the service stops running.
        runService("com.fenlerel.msdict.RESUME");
        waitFor(() -> !DownloadService.isRunning());
        dialog(R.string.message_download_ready_title);
        assertTrue(dicts.isDownloaded(id));
        // Once the dictionary is downloaded, the download prompt is no longer shown.
        assertFalse(a.showDownloadPrompt());
        File external = new File(app.getExternalFilesDir(null), "dicts/" + id + ".txt");
        // The copy in external files must match the asset byte for byte.
        assertArrayEquals(Files.readAllBytes(asset.toPath()), Files.readAllBytes(external.toPath()));
        assertEquals(a.getString(R.string.download_state_done),
                ((TextView) a.findViewById(R.id.download_state)).getText().toString());
    }

    @Test
    public void stopAtWarningLeavesNothing() throws Exception {
        requestDownload();
        // Declining the warning queues a STOP start. After it runs, the service is stopped and
        // nothing has been downloaded.
        sizeWarning().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Launch.idle();
        runService("com.fenlerel.msdict.STOP");
        assertFalse(DownloadService.isRunning());
        assertFalse(dicts.isDownloaded(dicts.getCurrentDictionaryId()));
    }

    @Test
    public void noNetworkShowsDialog() {
        MainActivity a = Launch.start(null);
        Launch.drawer(a, 501);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.button_download).performClick();
        Launch.idle();
        dialog(R.string.title_no_connection);
        // Without a network the button shows the dialog and starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void expiredTrialDisablesDownload() {
        MainActivity a = Launch.start(null);
        Launch.drawer(a, 501);
        // Setting the trial start eight days back ends the trial, so the download button shows the
        // disabled-functionality dialog.
        MSDictApp.getPreferences(app).edit().putLong("trial-start", System.currentTimeMillis() - 8 * 86400000L).commit();
        a.findViewById(R.id.button_download).performClick();
        Launch.idle();
        dialog(R.string.title_disabled_trial_funcitionality);
        // The date set back into the trial, after the app saw a later one, leaves it over.
        long now = System.currentTimeMillis();
        MSDictApp.getPreferences(app).edit().putLong("trial-start", now - 3 * 86400000L)
                .putLong("latest-time-seen", now + 5 * 86400000L).commit();
        a.findViewById(R.id.button_download).performClick();
        Launch.idle();
        assertNull(shadowOf(app).getNextStartedService());
        // The about screen, drawer item 503, must also report the expired trial.
        Launch.drawer(a, 503);
        assertTrue(((TextView) a.findViewById(R.id.lists_text)).getText().toString().contains("Trial expired"));
    }

    @Test
    public void doNotAskAgainSticks() throws Exception {
        MainActivity a = Launch.start(null);
        assertTrue(a.showDownloadPrompt());
        AlertDialog prompt = dialog(R.string.title_download_whole_dict);
        ((CheckBox) prompt.findViewById(R.id.check_box)).setChecked(true);
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Launch.idle();
        assertTrue(MSDictApp.getPreferences(app).getBoolean("suppres-download-prompt", false));
        assertFalse(Launch.start(null).showDownloadPrompt());
    }
}
