// Stand-in for the maker's billing library: it answers unpaid; only a test's setPremium grants premium.
package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;

public class Billing {
    public static boolean adSupported = true;
    private static final Billing INSTANCE = new Billing();
    private static boolean ready;
    private static Listener listener;

    public interface Listener {
        void onBillingReady();

        void onBillingUpdated();

        void onListReceived(ArrayList<String> list);
    }

    public static Billing getInstance() {
        return INSTANCE;
    }

    public static boolean hasPremium(Context c) {
        return c.getSharedPreferences("billing", 0).getBoolean("premium", false);
    }

    public static boolean isAdSupported(Context c) {
        return adSupported;
    }

    public static boolean isReady() {
        return ready;
    }

    public boolean handleActivityResult(int request, int result, Intent data) {
        return false;
    }

    public void start(Context c, final Listener l) {
        listener = l;
        ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                l.onBillingReady();
            }
        });
    }

    public void purchase(Activity a, String sku) {
        Toast.makeText(a, "purchase not completed", Toast.LENGTH_SHORT).show();
    }

    public static void setPremium(Context c, boolean premium) {
        c.getSharedPreferences("billing", 0).edit().putBoolean("premium", premium).commit();
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBillingUpdated();
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
