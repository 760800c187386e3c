/*
 * Runs each START or RESUME request on its own thread against "dicts/<id>.txt" on the download
 * server, for the dictionary that is current when the request arrives. START sends a HEAD request
 * and broadcasts the size while the service keeps running; RESUME streams into a ".part" file and
 * renames it into place. Any other action, a failure or a finished RESUME ends the service, and
 * each change of the static running flag is broadcast as STATE.
 */
package com.fenlerel.msdict.viewer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.fenlerel.msdict.viewer.data.DictionarySettings;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads the current dictionary's whole data file: START asks its size, RESUME fetches it, STOP quits. */
public class DownloadService extends Service {
    static final String STATE = "com.fenlerel.msdict.intent.action.DOWNLOAD_STATE";
    /**
     * Shared with the worker threads: clearing it stops a copy loop at its next read.
     */
    private static volatile boolean running;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final boolean start = "com.fenlerel.msdict.START".equals(intent.getAction());
        if (!start && !"com.fenlerel.msdict.RESUME".equals(intent.getAction())) {
            // STOP, or any other action, clears running, which also ends a copy in progress.
            finish(null);
            return START_NOT_STICKY;
        }
        setRunning(true);
        final DictionarySettings settings = DictionarySettings.getInstance(this);
        final String id = settings.getCurrentDictionaryId();
        final String url = getString(R.string.download_server_url) + "dicts/" + id + ".txt";
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                Intent result = null;
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    if (start) {
                        con.setRequestMethod("HEAD");
                        if (con.getResponseCode() == 200) {
                            // getContentLength gives -1 when the server sends no length, and the
                            // extra then carries that -1.
                            result = new Intent("com.fenlerel.msdict.intent.action.DB_SIZE")
                                    .putExtra("extra-db-size", (long) con.getContentLength());
                        }
                    } else {
                        File file = settings.getDownloadFile(id);
                        // Writing to a side file keeps a partial download off the final path.
                        File part = new File(file.getPath() + ".part");
                        part.getParentFile().mkdirs();
                        InputStream in = con.getInputStream();
                        OutputStream out = new FileOutputStream(part);
                        byte[] buf = new byte[8192];
                        // Stops at the end of the stream, or as soon as a stop has cleared
                        // running.
                        for (int n; running && (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                        in.close();
                        out.close();
                        // A stopped download is not renamed. The part file is then deleted either
                        // way, and after a rename there is nothing left to delete.
                        if (running && part.renameTo(file)) {
                            settings.forget(id);
                            result = new Intent("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
                        }
                        part.delete();
                    }
                } catch (Exception e) {
                    // no result: the service stops
                }
                final Intent broadcast = result;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // A size result leaves the service running to wait for RESUME; everything
                        // else ends it, sending the completion when there is one.
                        if (broadcast == null || !start) {
                            finish(broadcast);
                        } else {
                            send(broadcast);
                        }
                    }
                });
            }
        }.start();
        return START_NOT_STICKY;
    }

    private void finish(Intent broadcast) {
        setRunning(false);
        if (broadcast != null) {
            send(broadcast);
        }
        stopSelf();
    }

    private void setRunning(boolean value) {
        running = value;
        // Every change is broadcast so that receivers can read isRunning() again.
        send(new Intent(STATE));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
