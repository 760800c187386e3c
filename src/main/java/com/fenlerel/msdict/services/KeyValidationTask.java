/*
 * Checks a licence key against the server named in resources on a worker thread, stores the key
 * through License when it is accepted, then reports the result to the listener on the main thread.
 * Each validate call starts its own thread, and nothing cancels it.
 */
package com.fenlerel.msdict.services;

import android.os.Handler;
import android.os.Looper;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class KeyValidationTask {
    public interface Listener {
        void onPremiumResult(boolean result);
    }

    private final Listener listener;

    public KeyValidationTask(Listener listener) {
        this.listener = listener;
    }

    // Asks the licence server off the main thread and reports on the main thread.
    public void validate(final String key) {
        final String url = MSDictApp.getContext().getString(R.string.license_server_url);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The key is stored before the listener hears of it, so hasKey() is already true
                // when onPremiumResult(true) runs.
                final boolean valid = ask(url, key);
                if (valid) {
                    License.getInstance().setKey(key);
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPremiumResult(valid);
                    }
                });
            }
        }).start();
    }

    private static boolean ask(String url, String key) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            // Enabling output makes HttpURLConnection send a POST, with the body "key=<URL-encoded
            // key>".
            con.setDoOutput(true);
            OutputStream out = con.getOutputStream();
            out.write(("key=" + URLEncoder.encode(key, "UTF-8")).getBytes("UTF-8"));
            out.close();
            // Any status but 200, any I/O failure or timeout (15 s each for connecting and
            // reading), or a first line other than exactly "valid" gives false.
            if (con.getResponseCode() != 200) {
                return false;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            try {
                return "valid".equals(reader.readLine());
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
