/*
 * Holds process-wide state: static counters and flags, the single instance behind getContext, and
 * foreground tracking. Activities report pauses and resumes through the static methods, and a
 * resume after a pause notifies the registered RefreshListener once. The other helpers read flags
 * from default shared preferences for pro, premium, rating, trial and the current dictionary.
 * onCreate sets Firebase Remote Config defaults and counts the launch.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.services.AppUtils;
import com.fenlerel.msdict.viewer.data.DictionarySettings;
import com.fenlerel.msdict.viewer.data.UsageCounter;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class MSDictApp extends Application {

    public static int articleCount = 0;
    public static int interstitialCount = 0;
    public static boolean promoShown = false;
    public static boolean premiumActivated = false;
    public static boolean debugMode = false;

    /**
     * Set in onCreate and null before it, which is why the static helpers that use it check for
     * null.
     */
    private static MSDictApp instance;
    private static boolean inForeground = false;
    private RefreshListener refreshListener;
    private boolean paused = false;

    public interface RefreshListener {
        void onResumeRefresh();
    }

    public interface BillingCallback {
        void openCardPayment();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the other startup calls, so getContext already works while they run.
        instance = this;
        FirebaseRemoteConfig.getInstance().setDefaults(this, R.xml.remote_config_defaults);
        AppUtils.countLaunch(this);
    }

    public static Context getContext() {
        return instance;
    }

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The dictionary last chosen in the language bar, else the first one on the shelf.
     */
    public static String getCurrentDictId(Context context) {
        String id = getPreferences(context).getString("LastOpenDict", null);
        DictionarySettings settings = DictionarySettings.getInstance(context);
        // A saved id that is no longer on the shelf is replaced by the first shelf entry; an empty
        // shelf gives null.
        if (id == null || settings.getDictionary(id) == null) {
            DictionaryInfo[] shelf = settings.getDictionaries();
            id = shelf.length > 0 ? shelf[0].getId() : null;
        }
        return id;
    }

    public static boolean isFreemium(Context context) {
        return context.getResources().getBoolean(R.bool.freemium);
    }

    public static boolean isProVersion(Context context) {
        return getPreferences(context).getBoolean("upgraded", false);
    }

    public static void setUpgraded(boolean upgraded, Context context) {
        // commit writes synchronously, where most other writes here use apply.
        getPreferences(context).edit().putBoolean("upgraded", upgraded).commit();
    }

    public static boolean isPremium(Context context) {
        // Either the stored flag or Billing alone is enough for premium.
        return getPreferences(context).getBoolean("isPremium", false) || Billing.hasPremium(context);
    }

    public static boolean isTrialMode(Context context) {
        DictionarySettings settings = DictionarySettings.getInstance(context);
        // Needs both a trial dictionary and a trial that UsageCounter still counts as active for
        // the stored start and length.
        return settings.isTrialVersion() && UsageCounter.getInstance(context)
                .isTrialActive(settings.getTrialStart(), settings.getTrialLength());
    }

    public static Context getThemedContext(Activity activity) {
        return activity;
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    public static boolean canAskForRating() {
        // "rated" is set when the user picks rate in RateDialogFragment.
        return instance != null && !getPreferences(instance).getBoolean("rated", false);
    }

    public static void onActivityPaused() {
        inForeground = false;
        if (instance != null) {
            // Recorded so the next resume knows the app came back from the background.
            instance.paused = true;
        }
    }

    /**
     * Coming back to the foreground refreshes the listening activity.
     */
    public static void onActivityResumed() {
        inForeground = true;
        // A pause followed by a resume gives one refresh, and a second resume with no pause in
        // between gives none. Without a listener, paused stays true, so the refresh arrives on a
        // later resume once a listener is set.
        if (instance != null && instance.paused && instance.refreshListener != null) {
            instance.paused = false;
            instance.refreshListener.onResumeRefresh();
        }
    }
}
