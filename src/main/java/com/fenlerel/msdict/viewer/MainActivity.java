package com.fenlerel.msdict.viewer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.Billing;
import com.fenlerel.common.refresh.UiRefresher;
import com.fenlerel.monetization.Analytics;
import com.fenlerel.monetization.MonetizationHelper;
import com.fenlerel.msdict.engine.html.links.Link;
import com.fenlerel.msdict.engine.html.links.LinkTarget;
import com.fenlerel.msdict.helpers.AdsManager;
import com.fenlerel.msdict.helpers.Network;
import com.fenlerel.msdict.helpers.Screen;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.services.AppUtils;
import com.fenlerel.msdict.services.KeyValidationTask;
import com.fenlerel.msdict.services.License;
import com.fenlerel.msdict.services.OfferApps;
import com.fenlerel.msdict.viewer.data.DictionarySettings;
import com.fenlerel.msdict.viewer.data.UsageCounter;
import com.fenlerel.msdict.viewer.dialogs.BuyDialog;
import com.fenlerel.msdict.viewer.dialogs.ListDialog;
import com.fenlerel.msdict.viewer.dialogs.OfferAppDialog;
import com.fenlerel.msdict.viewer.dialogs.ProgressDialogFragment;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsDialog;
import com.fenlerel.msdict.viewer.dialogs.ShareDialog;
import com.fenlerel.msdict.viewer.text.WordFormatter;
import com.fenlerel.msdict.viewer.theme.ThemeUtils;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements the listener interfaces of its fragments, dialogs, billing and ads so they call back
 * into this activity; most of those callbacks end in showFragment or replaceDetails on the
 * details_pane container.
 */
public class MainActivity extends BillingActivity implements
        AdapterView.OnItemClickListener,
        KeyValidationTask.Listener, AdsManager.Host, MSDictApp.BillingCallback,
        AboutDictionaryFragment.Listener,
        RecentFragment.Listener,
        ArticleFragment.Listener,
        MenuAction.Handler,
        FavoritesFragment.Listener, SmartAdBanner.OnGoPremiumListener {

    /**
     * Toolbar search field found in initViews; getSearchView looks the same id up again, so both
     * refer to one view once the layout is set.
     */
    protected SearchView searchView;
    /**
     * Hidden item created in onCreateOptionsMenu; until it exists, locate intents are kept pending
     * and typed keys in onKeyDown are left unhandled.
     */
    protected MenuItem searchMenuItem = null;
    /**
     * handleLaunchState shows this item only when billing reports ad support, and skips it while
     * it is null.
     */
    protected MenuItem removeAdsMenuItem = null;
    protected ListView drawerList = null;
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    /**
     * Language given to the search view; setupSearchView falls back to the first shelf
     * dictionary's language when it is null, and it is saved and restored with the instance state.
     */
    protected String searchLanguage;
    /**
     * Set by onActionModeStarted; showFragment finishes it before swapping pages so a selection
     * mode does not stay over the new page.
     */
    ActionMode actionMode;

    private Toolbar toolbar;
    private ShareDialog shareDialog;
    private ProgressDialogFragment progressDialog;
    private SmartAdBanner adBanner;
    private MonetizationHelper monetizationHelper;
    private UiRefresher uiRefresher;
    private WordListFragment searchFragment;
    private BroadcastReceiver downloadReceiver;
    /**
     * Set when handleLaunchState runs before trial billing is ready and the intent holds no
     * buy-type action; onBillingReady then calls handleLaunchState again.
     */
    private boolean pendingNavigation;
    /**
     * Created in onCreate and used to repeat refreshTask; it is null before onCreate reaches that
     * line.
     */
    private Handler handler;
    /**
     * Resting X and Y of the two language labels, captured on the first swap animation (while
     * secondLabelX is still 0) and used to put the labels back after each animation.
     */
    private float firstLabelX, firstLabelY, secondLabelX, secondLabelY;
    private DictionarySettings.CacheListener cacheListener;
    /**
     * Last screen shown by the rotation in showCommercialScreen, one of offerApp, buy or
     * removeAds; null until the first rotation.
     */
    private String commercialScreenState;
    private AdsManager.AdListener adListener;
    /**
     * Static one-shot task: onStop posts it and clears the field, so it runs on the next stop of
     * any instance and then not again until reassigned.
     */
    public static Runnable stopTask;


    /**
     * Registered in onCreate and removed in onDestroy; keeps the drawer highlight in step with the
     * page after every push or pop.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            refreshDrawerState();
            // If the backstack is now empty, erase the contents of the search bar
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() == 0) {
                SearchView searchView = getSearchView();
                if (searchView != null) {
                    searchView.clearFocus();
                    searchView.clearText();
                    // Posted so the keyboard is hidden on a later pass of the main loop, after
                    // this callback and the pop that caused it have returned.
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            hideKeyboard();

                        }
                    });
                }
            }
        }
    };

    /**
     * Searches with the field's current text; onStop removes any pending post of it from the
     * search view.
     */
    private Runnable searchRunnable = new Runnable() {

        @Override
        public void run() {
            performSearch();

        }
    };
    /**
     * True when an intent could not be handled yet; runStartupChecks then replays getIntent
     * through onNewIntent. onCreate clears it for a restored instance.
     */
    boolean intentPending = true;
    /**
     * True between onResume and onPause; gates intent handling, onDataChanged and the language bar
     * update after the swap animation.
     */
    boolean resumed = false;

    /**
     * Refreshes ads and reposts itself 60 * 1000 ms, one minute, later, so once posted from
     * onCreate it keeps repeating on the handler.
     */
    private Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            AdsManager.getInstance().refresh(MainActivity.this);
            handler.postDelayed(refreshTask, 60 * 1000);

        }
    };
    /**
     * Once true, showDownloadPrompt returns false without prompting; it survives recreation under
     * the suppres-download-prompt key.
     */
    boolean downloadPromptShown = false;
    /**
     * Non-null only while the download prompt is built or showing; its dismiss listener sets it
     * back to null and onPause cancels it.
     */
    AlertDialog downloadDialog = null;
    /**
     * Last text typed into the field or formatted from a shown word; setQueryTask writes it back
     * into the search view.
     */
    String pendingQuery = null;
    /**
     * Posted on the main view from onWordShown; the false argument asks the search view to set the
     * text without submitting it.
     */
    Runnable setQueryTask = new Runnable() {

        @Override
        public void run() {
            if (searchView != null) {
                searchView.setQuery(pendingQuery, false);
            }

        }
    };
    /**
     * True while the license agreement dialog is up; tryStartupPrompts and checkStartupPromo show
     * nothing while it is set, and accepting clears it.
     */
    boolean licenseDialogShown = false;


    /**
     * Recursive binary search over adapter items posStart..posEnd inclusive for the item whose
     * idx= number equals wordId, so items must be sorted by that number. Returns the position or
     * -1. Example: items with idx 3, 7, 9 and wordId 9 check mid 1 (7), then range 2..2, and
     * return 2; wordId 5 narrows to 1..0 and returns -1.
     */
    private int findPositionBinary(int wordId, WordListAdapter adapter, int posStart, int posEnd) {
        int retval = -1;
        if (posStart <= posEnd) {
            int mid = (posStart + posEnd) / 2;
            String link = (String) adapter.getItem(mid);
            int indexId = parseIndex(link);
            if (wordId < indexId) {
                retval = findPositionBinary(wordId, adapter, posStart, mid - 1);
            } else if (wordId > indexId) {
                retval = findPositionBinary(wordId, adapter, mid + 1, posEnd);
            } else {
                retval = mid;
            }
        }
        return retval;
    }


    /**
     * Recursive binary search of the word index for query, compared case-insensitively against
     * Uri.encode of each word, so query must be in the same encoded form and the index sorted in
     * that order. A position without a word is replaced by the nearest word found by
     * findNearestWord; when none exists in range, the search ends with -1.
     */
    private int findIndexByWord(String query, WordListAdapter.Index wordIndex, int posStart,
                                int posEnd) {
        int index = -1;
        if (query != null && wordIndex != null) {
            if (posStart <= posEnd) {
                int mid = (posStart + posEnd) / 2;
                String word = wordIndex.getWord(mid);
                if (word == null) {
                    word = findNearestWord(wordIndex, posStart, posEnd, mid);
                }
                if (word != null) {
                    // compare strings
                    int res = query.compareToIgnoreCase(Uri.encode(word));
                    if (res < 0) {
                        index = findIndexByWord(query, wordIndex, posStart, mid - 1);
                    } else if (res > 0) {
                        index = findIndexByWord(query, wordIndex, mid + 1, posEnd);
                    } else {
                        index = mid;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Steps outward from mid, trying mid+i before mid-i at each step, and returns the first
     * non-null word, or null. Only positions strictly between posStart and posEnd are tried
     * besides mid. Example: mid 5 in range 0..9 with no word at 5 tries 6, 4, 7, 3, 8, 2, 1.
     */
    private String findNearestWord(WordListAdapter.Index wordIndex, int posStart, int posEnd,
                                   int mid) {
        String retValue = wordIndex.getWord(mid);

        // search outwards from mid for the nearest available word
        int i = 0;
        while (retValue == null && (mid + i < posEnd || mid - i > posStart)) {
            i++;
            if (mid + i < posEnd) {
                retValue = wordIndex.getWord(mid + i);
                if (retValue != null)
                    return retValue;
            }

            if (mid - i > posStart) {
                retValue = wordIndex.getWord(mid - i);
                if (retValue != null) {
                    break;
                }
            }
        }
        return retValue;
    }

    // Handle view and dictionary search intents
    private void handleDictIntent(Intent intent) {
        // Only intents with data act; without data nothing happens.
        if (intent.getData() != null) {
            String query = intent.getData().toString();
            // The cut starts one character early, so the ? stays, and the current dictionary id
            // goes in front: msdict:?foo with current id D becomes D?foo.
            if (query != null && query.startsWith("msdict:?")) {
                query = query.substring("msdict:?".length() - 1);
                String dictId = MSDictApp.getCurrentDictId(this);
                if (dictId != null) {
                    query = dictId.concat(query);
                }
            }
            // Reset the dictionary index before opening the link
            if (searchFragment != null) {
                WordListAdapter adapter = searchFragment.getAdapter();
                if (adapter != null) {
                    // Clearing the selection and using an empty filter puts the list back to every
                    // word before the link opens.
                    adapter.reset();
                    adapter.setSelection(-1);
                    adapter.setFilter("");
                }
            }

            // The help dialog replaces the lookup only when the intent asks for it and
            // LookupHelpDialog.shouldShow agrees; it gets mode define, while handleQueryIntent
            // uses search.
            boolean lookupHelpIfNeverShown = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
            boolean showLookupHelp = LookupHelpDialog.shouldShow(this) && lookupHelpIfNeverShown;

            if (showLookupHelp) {
                showLookupHelp(query, "define");
            } else {
                openLink(null, query);
            }
        }
    }

    /**
     * Dismisses an attached dialog fragment allowing state loss, so it works after
     * onSaveInstanceState; null or detached fragments are ignored and an IllegalStateException is
     * logged instead of thrown.
     */
    private void dismissSafely(DialogFragment frag) {
        if (null != frag) {
            if (frag.isAdded()) {
                try {
                    frag.dismissAllowingStateLoss();
                } catch (IllegalStateException e) {
                    Log.e("MSDict", "Unable to hide dialogFragment " + frag.toString() + " Error message: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback and clearing
     * image bitmaps so drawables no longer point at these views, then empties each group.
     * AdapterView is left unemptied because its removeAllViews throws
     * UnsupportedOperationException.
     */
    private void releaseView(View view) {

        if (null != view.getBackground()) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageBitmap(null);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                releaseView(((ViewGroup) view).getChildAt(i));
            }
            if (!(view instanceof AdapterView)) {
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * Decides after an article whether a commercial, premium or trial about screen appears;
     * nothing runs once billing reports premium. showBuy forces the promo, and non-freemium builds
     * force it before the first counted use. With an ad config the buy screen is due every
     * article_buy_screen_interval articles but gives way to an interstitial due at the same time.
     * Example: buy interval 5, articleCount 10, interstitial interval 3, interstitialCount 6 and
     * ads on: both are due, so no promo unless showBuy.
     */
    private void showPromoIfNeeded(boolean showBuy, boolean showCommercial) {
        DictionarySettings pref = DictionarySettings.getInstance(this);
        UsageCounter counter = UsageCounter.getInstance(this);

        if ((!MSDictApp.isFreemium(this)
                || MSDictApp.isProVersion(this)
                || !Billing.hasPremium(this))
                && !Billing.hasPremium(this)) {

            if (!MSDictApp.isFreemium(this)) {
                showBuy |= counter.getCount() <= 0; //always show first time
            }

            long articleBuyInterval = FirebaseRemoteConfig.getInstance().getLong("article_buy_screen_interval");
            boolean showPromo;
            if (pref.getAdConfig() != null) {
                long interstitialInterval = FirebaseRemoteConfig.getInstance().getLong("interstitial_interval");

                boolean shouldShowBuy = MSDictApp.articleCount % articleBuyInterval == 0;
                boolean shouldShowCommercial = MSDictApp.interstitialCount % interstitialInterval == 0;

                boolean hasInterstitial = AdsManager.areAdsEnabled(this) && shouldShowCommercial;

                // && binds tighter than ||, so this reads (shouldShowBuy && !hasInterstitial) ||
                // showBuy.
                showPromo = shouldShowBuy && !hasInterstitial || showBuy;
            } else {
                showPromo = MSDictApp.articleCount % articleBuyInterval == 0 || showBuy;
            }

            // Ad-supported non-premium installs get the commercial rotation when showCommercial is
            // set and the premium screen otherwise; every other install falls to the trial about
            // page below.
            if (Billing.isAdSupported(this) && !Billing.hasPremium(this)) {
                if (showPromo) {
                    if (showCommercial) {
                        showCommercialScreen();
                    } else {
                        showPremiumScreen();
                    }
                }
            } else {
                //show about dictionary
                if (!pref.isTrialVersion()) {
                    return;
                }

                refreshLicense();
                if (counter.isTrialActive(pref.getTrialStart(), pref.getTrialLength())
                        || getSupportFragmentManager().findFragmentByTag("AboutDictionaryFragment") != null) {
                    return;
                }

                AboutDictionaryFragment.newInstance(pref.getCurrentDictionaryId(), true)
                        .show(getSupportFragmentManager(), "AboutDictionaryFragment");
            }

            // Reached after the ad branch, whether or not a screen was shown, or after the about
            // page opened; the early returns above leave promoShown unchanged.
            MSDictApp.promoShown = true;
        }
    }

    /**
     * True when the shelf is null, empty or holds no downloaded dictionary; the first downloaded
     * one ends the scan with false.
     */
    public static boolean noDictDownloaded(Context context) {
        DictionarySettings settings = DictionarySettings.getInstance(context);
        DictionaryInfo[] shelf = settings.getDictionaries();
        for (int i = 0; shelf != null && i < shelf.length; i++) {
            if (settings.isDownloaded(shelf[i].getId())) {

                return false;
            }
        }
        return true;
    }

    //DICTIONARY LINKS
    private boolean handleDictionaryLink(String query,
                                         Link link) {

        // Only a path whose parsed target has type 1 and flags 0 opens the special topics page
        // with the whole query; any other link, including one without a path, returns false so
        // openLink tries the next handler.
        if (link.getPath() != null) {
            LinkTarget target = LinkTarget.parse(link.getPath());
            if (target != null && target.getType() == 1 && target.getFlags() == 0) {
                openFragment(SpecialTopicsFragment.newInstance(query));
                return true;
            }

        }
        return false;
    }


    /**
     * Brings every ad surface in line with the current ad state: reloads the banner, notifies the
     * registered ad listener, recomputes whether word lists mix in ads, reloads a visible word
     * list, refreshes monetization and finally notifies the details fragment if it listens for ad
     * changes.
     */
    private void refreshAds() {
        if (adBanner != null) {
            adBanner.setOnGoPremiumListener(this);
            adBanner.loadAd(this);
        }

        if (adListener != null) {
            adListener.onAdsChanged();
        }

        // showAds is static on WordListAdapter, so it applies to every adapter; it needs ads
        // enabled and single pane, and is forced false below when no index is loaded.
        WordListAdapter.showAds = AdsManager.areAdsEnabled(this)
                && !isMultiPane();

        // Swap fragments if needed
        DictionarySettings settings = DictionarySettings.getInstance(this);
        if (null != settings.getCurrentIndex()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.details_pane);

            if (fragment instanceof WordListFragment) {
                // It is a words list, restart it
                WordListFragment wordListFragment = (WordListFragment) fragment;
                wordListFragment.reload();
            }
        } else {
            WordListAdapter.showAds = false; // NO WORDS
        }

        refreshMonetization();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
        if (fragment instanceof AdsManager.AdListener) {
            AdsManager.AdListener adFragment = (AdsManager.AdListener) fragment;
            adFragment.onAdsChanged();
        }
    }

    /**
     * Picks a commercial screen. The commercial_screen_type value buy, offerApp or removeAds
     * chooses one directly, falling back to the premium screen when that one is unavailable; any
     * other value rotates. Remove-ads counts as available when dicts_with_remove_ads is all, or
     * freemium for a freemium dictionary.
     */
    private void showCommercialScreen() {
        DictionarySettings settings = DictionarySettings.getInstance(this);
        boolean freemiumDictionary = settings.isFreemiumDictionary();
        String removeAdsMode = FirebaseRemoteConfig.getInstance().getString("dicts_with_remove_ads");
        boolean removeAdsAvailable = "all".equals(removeAdsMode) || (freemiumDictionary && "freemium".equals(removeAdsMode));

        boolean offerAppAvailable = OfferApps.hasAppToOffer(this);

        //first see what remote config says about the screen
        String screenType = FirebaseRemoteConfig.getInstance().getString("commercial_screen_type");
        if ("buy".equals(screenType)) {
            showPremiumScreen();
        } else if ("offerApp".equals(screenType)) {
            if (offerAppAvailable) {
                offerInstallApp();
            } else {
                showPremiumScreen();
            }
        } else if ("removeAds".equals(screenType)) {
            if (removeAdsAvailable) {
                showRemoveAdsScreen();
            } else {
                showPremiumScreen();
            }
        } else {
            //otherwise rotate between the screens
            if (null == commercialScreenState) {
                commercialScreenState = "offerApp";
            }
            int index = 0;

            switch (commercialScreenState) {
                case "offerApp":
                    index = 2;
                    break;
                case "buy":
                    break;
                case "removeAds":
                    index = 1;
                    break;
                // An unknown stored state gets index -1 and lands on the premium screen in the
                // default branch.
                default:
                    index = -1;
                    break;
            }
            switch (index) {
                case 0:
                    //offer ad removal
                    if (removeAdsAvailable && AdsManager.areAdsEnabled(this)) {
                        showRemoveAdsScreen();
                        commercialScreenState = "removeAds";
                        break;
                    }
                    //offer app
                    if (offerAppAvailable) {
                        offerInstallApp();
                        commercialScreenState = "offerApp";
                        break;
                    }
                    showPremiumScreen();
                    commercialScreenState = "buy";
                    break;
                case 1:
                    //offer app
                    if (offerAppAvailable) {
                        offerInstallApp();
                        commercialScreenState = "offerApp";
                        break;
                    }
                    showPremiumScreen();
                    commercialScreenState = "buy";
                    break;
                default:
                    //offer premium
                    showPremiumScreen();
                    commercialScreenState = "buy";
                    break;
            }
        }
    }

    /**
     * For trial versions only, shows one startup offer when the launch intent has no action or the
     * remove-ads action, billing is ready, and the build is not freemium without ad support. The
     * order is remove-ads (enabled remotely, available and never shown), then offer-app, then the
     * launch-state buy path. billingUnavailable records a not-ready billing so onBillingReady
     * calls this again.
     */
    private void checkStartupPromo() {

        DictionarySettings settings = DictionarySettings.getInstance(this);

        if (!settings.isTrialVersion()) {
            return;
        }
        String action = getIntent().getAction();
        boolean actionCheck = action == null || "com.fenlerel.msdict.intent.action.REMOVE_ADS".equals(action);
        boolean billingCheck = Billing.isReady();
        boolean viewCheck = !MSDictApp.isFreemium(this) || Billing.isAdSupported(this);

        boolean showDialogs = actionCheck && billingCheck && viewCheck;
        billingUnavailable = !billingCheck;

        if (!licenseDialogShown && showDialogs) {
            boolean removeAdsStart = FirebaseRemoteConfig.getInstance().getBoolean("on_start_remove_ads_enabled");
            String removeAdsMode = FirebaseRemoteConfig.getInstance().getString("dicts_with_remove_ads");
            boolean freemiumDictionary = settings.isFreemiumDictionary();
            boolean removeAdsAvailable = "all".equals(removeAdsMode) || (freemiumDictionary && "freemium".equals(removeAdsMode));

            if (removeAdsStart && removeAdsAvailable && !RemoveAdsDialog.wasShown(this)) {
                showRemoveAdsScreen();
            } else if (BuyDialog.isOfferAppEnabled(this) && OfferApps.hasAppToOffer(this)) {
                offerInstallApp();
            } else if (FirebaseRemoteConfig.getInstance().getBoolean("on_start_buy_screen_enabled")) {
                handleLaunchState();
            }
        }
    }


    /**
     * Shows the current dictionary's about page, falling back to the first shelf entry when none
     * is current, so the shelf must then be non-empty. Multi-pane shows it as a dialog; single
     * pane docks it in the details pane on the back stack under About.
     */
    private void showAboutDictionary() {
        FragmentManager fm = getSupportFragmentManager();
        String currentDictionary = DictionarySettings.getInstance(this).getCurrentDictionaryId();
        if (currentDictionary == null) {
            DictionaryInfo[] shelf = DictionarySettings.getInstance(this).getDictionaries();

            currentDictionary = shelf[0].getId();
        }
        AboutDictionaryFragment fragment = AboutDictionaryFragment.newInstance(
                currentDictionary, false);

        if (isMultiPane()) {
            fragment.show(fm, "AboutDictionaryFragment");
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // set fragment as content details
            fragment.setShowsDialog(false);
            replaceDetails(ft, R.id.details_pane, fragment);
            ft.addToBackStack("About");
            ft.commit();
        }
    }

    /**
     * Needs network: with rate_dialog_enabled it shows the in-app rate dialog, otherwise it opens
     * the store page directly; offline it shows the no-connection dialog. Exceptions are printed,
     * not rethrown.
     */
    private void showRateDialog() {
        try {

            if (Network.isAvailable(this)) {

                if (FirebaseRemoteConfig.getInstance().getBoolean("rate_dialog_enabled")) {
                    showRateDialogIfEnabled();
                    RateHelper.markShown();
                } else {
                    openMarketPage();
                }
            } else {
                NoConnectionDialog.show(MainActivity.this, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a market: details URI from the themed context's package name; when no app handles it
     * the exception is printed and nothing opens.
     */
    private void openMarketPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + MSDictApp.getThemedContext(this).getPackageName()));
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pops entries one at a time, synchronously, until the stack is empty, so backStackListener
     * runs for each and the last one clears the search field. If the manager refuses to pop in its
     * current state, the rest of the stack stays.
     */
    private void popAllBackStack() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            while (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();
            }
        } catch (IllegalStateException e) {
            // Could not pop immediate - in this case we ignore this request
        }

    }


    /**
     * Configures the search view on every onStart and on reset: registers this activity, no IME
     * action, the hint and the language. The text listener only searches when a word list is
     * showing, or when the home page is showing and the text is non-empty, so clearing the field
     * on other pages opens no search page.
     */
    protected void setupSearchView(SearchView searchView) {
        if (searchView != null) {
            searchView.setVisibility(View.VISIBLE);
            searchView.setSearchActivity(this);
            searchView.setImeOptions(EditorInfo.IME_ACTION_NONE);
            searchView.setQueryHint(getString(R.string.search_field_hint));
            if (searchLanguage == null) {
                DictionaryInfo[] dicts = DictionarySettings.getInstance(this).getDictionaries();
                if (dicts != null && dicts.length > 0) {
                    searchLanguage = dicts[0].getLanguage();
                }
            }
            searchView.setLanguage(searchLanguage);
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    return false; // return false will clear text field
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    boolean accepted = false;

                    Fragment frag = getSupportFragmentManager().findFragmentById(R.id.details_pane);
                    if (frag instanceof WordListFragment) {
                        accepted = true;
                    } else if (newText.length() > 0) {
                        if (frag instanceof HomeFragment) {
                            accepted = true;
                        }
                    }
                    if (accepted) {
                        searchFor(newText);
                        pendingQuery = newText;
                    }
                    return accepted;
                }
            });
            // The camera button starts OCR capture in a new task, passing the x of Screen.getSize
            // as the width extra.
            searchView.setOnCameraClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Launch Activity for Camera
                    Point size = Screen.getSize(MainActivity.this);
                    Intent cameraIntent = new Intent(MainActivity.this, OcrCaptureActivity.class);
                    cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    cameraIntent.putExtra("width", size.x);
                    startActivity(cameraIntent);
                }
            });
        }
    }

    /**
     * With the menu built, the locate intent becomes a VIEW intent and expanding the search item
     * hands it to handleDictIntent. Before that, it is stored with intentPending set, and
     * onCreateOptionsMenu retries it.
     */
    private void handleLocateIntent(Intent intent) {
        if (searchMenuItem != null) {
            intent.setAction(Intent.ACTION_VIEW);
            setIntent(intent);
            searchMenuItem.expandActionView();
        } else {
            intentPending = true;
            setIntent(intent);
        }
    }

    /**
     * Maps the visible page to a drawer item id: an open share dialog wins with 402, otherwise the
     * details fragment's class picks the id, with word lists, articles and word pagers all marking
     * item 101. Any other page gives -1, which clears the check.
     */
    private void updateDrawerSelection() {
        int id = -1;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
        if (shareDialog != null && shareDialog.getDialog() != null && shareDialog.getDialog().isShowing()) {
            id = 402;
        } else {
            if (fragment instanceof HomeFragment) {
                id = 100;
            } else if (fragment instanceof WordOfDayFragment) {
                id = 301;
            } else if (fragment instanceof WordListFragment) {
                id = 101;
            } else if (fragment instanceof ArticleFragment) {
                id = 101;
            } else if (fragment instanceof WordPagerFragment) {
                id = 101;
            } else if (fragment instanceof SpecialTopicsFragment) {
                id = 102;
            } else if (fragment instanceof BuyDialog) {
                id = 104;
            } else if (fragment instanceof RecentFragment) {
                id = 201;
            } else if (fragment instanceof FavoritesFragment) {
                id = 202;
            } else if (fragment instanceof SettingsFragment) {
                id = 501;
            } else if (fragment instanceof AboutDictionaryFragment) {
                id = 503;
            }
        }
        selectDrawerItem(id);
    }

    /**
     * Checks the first drawer row whose item id matches and tells the adapter that position; an id
     * with no row leaves the current check alone, while -1 unchecks the checked row.
     */
    private void selectDrawerItem(int id) {
        if (drawerList != null) {
            if (id != -1) {
                for (int i = 0; i < drawerList.getCount(); i++) {
                    if (((DrawerItem) drawerList.getItemAtPosition(i)).getId() == id) {
                        drawerList.setItemChecked(i, true);
                        ((DrawerAdapter) drawerList.getAdapter()).setSelectedPosition(i);
                        return;
                    }
                }
                return;
            }
            int checkedPosition = drawerList.getCheckedItemPosition();
            drawerList.setItemChecked(checkedPosition, false);
        }
    }

    /**
     * Shared entry point for the link handlers; it pushes the page like any other showFragment
     * call.
     */
    private void openFragment(Fragment fragment) {
        showFragment(fragment);

    }

    /**
     * This returns true only for SUCCESS, so a null context gives false. The resolution dialog
     * needs an Activity context and the app in the foreground.
     */
    public static boolean checkPlayServices(Context context) {
        if (context != null) {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (status == ConnectionResult.SUCCESS) {
                return true;
            }
            // Let the user fix missing, outdated or disabled services
            if ((status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                    || status == ConnectionResult.SERVICE_MISSING
                    || status == ConnectionResult.SERVICE_DISABLED) && MSDictApp.isInForeground()
                    && context instanceof Activity) {
                // Request code 1 goes to the resolution dialog; when the context is this activity,
                // onActivityResult offers that code to billing like every code other than 4101 and
                // 4201.
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, (Activity) context, 1);
                if (errorDialog != null) {
                    errorDialog.show();
                }
            }
        }
        return false;
    }

    /**
     * Reads the query extra; with LOOKUP_SEARCH set, showQuery clears the back stack before
     * filling the field. With the help flag and LookupHelpDialog.shouldShow, the help dialog in
     * search mode shows instead.
     */
    private void handleQueryIntent(Intent intent) {
        String query = intent.getStringExtra("query");
        boolean lookupHelpIfNeverShown = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        boolean showLookupHelp = LookupHelpDialog.shouldShow(this) && lookupHelpIfNeverShown;
        boolean resetSearch = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", false);
        if (showLookupHelp) {
            showLookupHelp(query, "search");
        } else {
            showQuery(query, resetSearch);
        }
    }

    /**
     * Central push for pages: finishes any action mode, trims the back stack, replaces the details
     * fragment, adds the change to the back stack and runs it at once so callers can use the new
     * fragment straight away. commitAllowingStateLoss lets it run after state is saved, at the
     * cost that the change can be lost on recreation.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showFragment(Fragment fragment) {
        if (actionMode != null) {
            actionMode.finish();
        }
        actionMode = null;
        FragmentManager fm = getSupportFragmentManager();
        // Keep the back stack from growing too deep
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && fm.getBackStackEntryCount() >= 15) {
            while (fm.getBackStackEntryCount() > 2) {
                fm.popBackStackImmediate();
            }
        }
        FragmentTransaction ft = fm.beginTransaction();
        replaceDetails(ft, R.id.details_pane, fragment, null);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * A bulk notification with a target screen opens BulkNotificationActivity under request code
     * 4201, whose result onActivityResult ignores, and clears the intent action so a replay does
     * not open it again; without a target it goes through handleLaunchState like the other
     * buy-type actions.
     */
    private void handleBulkNotification(Intent intent) {
        String targetScreen = intent.getStringExtra("bulk_notification_target_screen");
        if (!TextUtils.isEmpty(targetScreen)) {
            Intent notificationIntent = new Intent(this, BulkNotificationActivity.class);
            notificationIntent.putExtra("bulk_notification_target_screen", targetScreen);
            startActivityForResult(notificationIntent, 4201);
            clearIntentAction();
        } else {
            handleLaunchState();
        }
    }

    /**
     * force becomes showBuy; the commercial rotation is never used from here.
     */
    private void showPromo(boolean force) {
        showPromoIfNeeded(force, false);
    }

    /**
     * Needs a focused view for its window token; with nothing focused the keyboard is left as is.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void onDownloadCompleted() {
        showDownloadReadyDialog();
    }

    /**
     * Creates the receiver once and registers it with the local broadcast manager for two actions:
     * download completed shows the ready dialog, and DB_SIZE shows the size warning (size 0 when
     * the extra is absent). onResume calls it and onPause undoes it with a single unregister that
     * removes both filters.
     */
    private void registerReceivers() {
        if (downloadReceiver == null) {
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (intent.getAction()) {
                        case "com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED":
                            onDownloadCompleted();
                            break;
                        case "com.fenlerel.msdict.intent.action.DB_SIZE": {
                            long size = intent.getLongExtra("extra-db-size", 0L);
                            showDownloadWarning(size);
                            break;
                        }
                        default:
                            break;
                    }
                }
            };
        }
        IntentFilter completedFilter = new IntentFilter("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
        IntentFilter sizeFilter = new IntentFilter("com.fenlerel.msdict.intent.action.DB_SIZE");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, completedFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, sizeFilter);
    }

    private void unregisterReceivers() {
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        }
    }

    private Fragment getDetailsFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    /**
     * The dialog helpers below look dialogs up by fragment tag; isDialogShown also needs the
     * fragment to be added, so a found but detached fragment counts as not shown.
     */
    private Fragment findDialogByTag(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        return fm != null ? fm.findFragmentByTag(tag) : null;
    }

    private boolean isDialogShown(String tag) {
        Fragment fragment = findDialogByTag(tag);
        return fragment != null && fragment.isAdded();
    }

    /**
     * Each cast expects only that dialog class under its tag; another fragment type under the same
     * tag would throw ClassCastException.
     */
    private BuyDialog findBuyDialog() {
        return (BuyDialog) findDialogByTag(BuyDialog.TAG);
    }

    private LookupHelpDialog findLookupHelpDialog() {
        return (LookupHelpDialog) findDialogByTag(LookupHelpDialog.TAG);
    }

    private OfferAppDialog findOfferAppDialog() {
        return (OfferAppDialog) findDialogByTag(OfferAppDialog.TAG);
    }

    private ListDialog findListDialog() {
        return (ListDialog) findDialogByTag(ListDialog.TAG);
    }

    private void dismissBuyDialog() {
        dismissSafely(findBuyDialog());
    }

    private void dismissLookupHelp() {
        dismissSafely(findLookupHelpDialog());
    }

    private void dismissOfferApp() {
        dismissSafely(findOfferAppDialog());
    }

    private void dismissListDialog() {
        dismissSafely(findListDialog());
    }

    private boolean isBuyDialogShown() {
        return isDialogShown(BuyDialog.TAG);
    }

    private boolean isOfferAppShown() {
        return isDialogShown(OfferAppDialog.TAG);
    }

    private boolean isRemoveAdsShown() {
        return isDialogShown(RemoveAdsDialog.TAG);
    }

    /**
     * Replaces the activity's intent with an empty one whose NOTHING action makes
     * handleLaunchState return at once and matches no branch in onNewIntent, so a replay does
     * nothing.
     */
    private void clearIntentAction() {
        Intent intent = new Intent();
        intent.setAction("com.fenlerel.msdict.intent.action.NOTHING");
        setIntent(intent);
    }

    /**
     * Keeps only the new action and the bulk target extra copied from the intent currently held,
     * so later handleLaunchState or handleBulkNotification calls read the new action; all other
     * extras are dropped.
     */
    private void setIntentAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("bulk_notification_target_screen",
                getIntent().getStringExtra("bulk_notification_target_screen"));
        setIntent(intent);
    }

    private boolean isActivityResumed() {
        return resumed;
    }

    /**
     * Closes the share dialog if attached, logs the action, shows the word of the day for now and
     * clears the intent action so it is not replayed.
     */
    private void handleWordOfDay(String action) {
        if (shareDialog != null && shareDialog.isAdded()) {
            shareDialog.dismissAllowingStateLoss();
        }
        Analytics.logIntentAction(this, action);
        showWordOfDay(Calendar.getInstance().getTimeInMillis());
        clearIntentAction();
    }

    /**
     * Reuses an article already in the details pane, otherwise pushes a new one, and loads query
     * as its URL; always returns true.
     */
    private boolean showWordPage(String query) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
        ArticleFragment article;
        if (fragment instanceof ArticleFragment) {
            article = (ArticleFragment) fragment;
        } else {
            article = new ArticleFragment();
            showFragment(article);
        }
        article.loadUrl(query);
        return true;
    }

    /**
     * Builds a word pager around query using the active search list's adapter, else the visible
     * word list's, else a fresh adapter on the current dictionary, filled by collectNearbyWords.
     * When query is not among the collected words, the pager holds query alone at page 0. Returns
     * true in every case.
     */
    private boolean showWordListFor(String query) {
        if (searchFragment == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
            if (fragment instanceof WordListFragment) {
                searchFragment = (WordListFragment) fragment;
            }
        }
        WordListAdapter adapter;
        if (searchFragment != null) {
            adapter = searchFragment.getAdapter();
        } else {
            adapter = new WordListAdapter();
            adapter.setDictionary(MSDictApp.getCurrentDictId(this));
        }
        ArrayList<String> words = new ArrayList<>();
        int position = collectNearbyWords(adapter, query, words);
        if (position == -1) {
            words.clear();
            words.add(query);
            position = 0;
        }
        showFragment(WordPagerFragment.newInstance(words, position));
        return true;
    }

    /**
     * Swaps the two language labels by animating each to the other's screen X over 500 ms, then
     * puts both back at their stored resting X and, if still resumed, rewrites their texts through
     * updateLanguageBar, so the titles end up swapped in place.
     */
    private void animateLanguageBar() {
        final RelativeLayout relativeLanguage = (RelativeLayout) findViewById(R.id.relativeLanguageBar);
        relativeLanguage.setVisibility(View.VISIBLE);
        final TextView textLanguageFirst = (TextView) relativeLanguage.findViewById(R.id.textLanguageFirst);
        final TextView textLanguageSecond = (TextView) relativeLanguage.findViewById(R.id.textLanguageSecond);
        // secondLabelX of 0 means positions were never captured; they are read once, before any
        // label has moved.
        if (secondLabelX == 0) {
            firstLabelX = textLanguageFirst.getX();
            firstLabelY = textLanguageFirst.getY();
            secondLabelX = textLanguageSecond.getX();
            secondLabelY = textLanguageSecond.getY();
        }


        int[] firstLocation = {0, 0};
        int[] secondLocation = {0, 0};
        textLanguageFirst.getLocationOnScreen(firstLocation);
        textLanguageSecond.getLocationOnScreen(secondLocation);


        ObjectAnimator moveFirstLabel = ObjectAnimator.ofFloat(textLanguageFirst, "x", secondLocation[0]);
        ObjectAnimator moveSecondLabel = ObjectAnimator.ofFloat(textLanguageSecond, "x", firstLocation[0]);
        AnimatorSet set = new AnimatorSet();


        int animationDuration = 500;
        set
                .play(moveFirstLabel)
                .with(moveSecondLabel);
        set.setDuration(animationDuration);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();

        // Adding the listener right after start still catches the end, since the animation
        // finishes on a later frame.
        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                textLanguageFirst.setX(firstLabelX);
                textLanguageSecond.setX(secondLabelX);
                if (isActivityResumed()) {
                    updateLanguageBar();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });


    }

    /**
     * Inflates the layout and wires the toolbar, search field, drawer and banner; onCreate calls
     * it before the fragment and handler setup that use these fields. The drawer toggle hides the
     * keyboard while the drawer slides or opens and refreshes the highlighted item on open.
     */
    private void initViews() {
        setContentView(R.layout.main_activity_material);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        searchView = (SearchView) findViewById(R.id.search_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        adBanner = (SmartAdBanner) findViewById(R.id.smartAdBanner);

        drawerList.setOnItemClickListener(this);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.side_menu_open, R.string.side_menu_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                hideKeyboard();
                updateDrawerSelection();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                hideKeyboard();
            }
        };

        setSupportActionBar(toolbar);

        // The toolbar's own title stays off; the setTitle overrides write into the custom
        // toolbar_title view instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        drawerToggle.setDrawerIndicatorEnabled(true);
        // This back arrow shows when setDrawerIndicator turns the drawer indicator off.
        drawerToggle.setHomeAsUpIndicator(R.drawable.redesign_back);


        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setStatusBarBackgroundColor(ThemeUtils.getStatusBarColor(this));
    }

    /**
     * Returns true when onWordShown must stop after this. A resumed trial without a license dialog
     * counts as freshly launched and tries the branding notice, then the download prompt, then the
     * promo check; the first two return true when shown, the promo path returns false. Every
     * not-fresh case, bookmark links included, returns true without prompting; while the license
     * dialog is up nothing runs and false is returned.
     */
    boolean tryStartupPrompts(String query) {
        boolean showedSomething = false;
        DictionarySettings settings = DictionarySettings.getInstance(this);
        boolean freshlyLaunched = isActivityResumed() && !licenseDialogShown && settings.isTrialVersion();

        // exclude bookmark links
        if (query != null && query.startsWith("//bookmarks/")) {
            freshlyLaunched = false;
        }
        if (!licenseDialogShown) {
            if (!freshlyLaunched) {
                showedSomething = true;
            } else if (showBrandingNotice()) {
                showedSomething = true;
            } else if (showDownloadPrompt()) {
                showedSomething = true;
            } else {
                showPromoIfNeeded(false, true);
            }
        }
        return showedSomething;
    }


    /**
     * Reads the integer after the first idx= up to the end of the string, so anything after the
     * number makes parsing fail. Null, no idx= or a non-number give -1. Example: D?idx=42 gives
     * 42, and D?idx=42&x=1 gives -1.
     */
    private int parseIndex(String paramsGiven) {
        int retval = -1;
        if (paramsGiven != null) {
            String idxParam = "idx=";
            int startIndex = paramsGiven.indexOf(idxParam);
            if (startIndex != -1) {
                String word = paramsGiven.substring(startIndex + idxParam.length());
                try {
                    retval = Integer.parseInt(word);
                } catch (NumberFormatException e) {
                    // indicate that we could not parse word id
                    retval = -1;
                }
            }
        }
        return retval;
    }

    /**
     * Shows the premium screen when query starts with the id of a locked shelf dictionary and the
     * user is not premium, and returns whether that happened. The shelf and query must be
     * non-null.
     */
    private boolean showBuyIfLocked(String query) {
        boolean result = false;
        DictionaryInfo[] shelf = DictionarySettings.getInstance(this).getDictionaries();
        for (DictionaryInfo item : shelf) {
            if (item.isLocked()) {
                if (query.startsWith(item.getId())) {
                    if (!MSDictApp.isPremium(this)) {
                        showPremiumScreen();
                        result = true;
                    }
                }
            }
        }
        return result;
    }


    //BOOKMARK LINKS
    private boolean handleBookmarkLink(String query) {
        boolean result = false;
        // Queries starting with //bookmarks/ open favorites at the parsed bookmark path;
        // tryStartupPrompts uses the same prefix to skip startup prompts.
        if (query != null && query.startsWith("//bookmarks/")) {
            openFragment(FavoritesFragment.newInstance(FavoritesFragment.parseBookmarkPath(query)));
            result = true;
        }
        return result;
    }


    /**
     * These getters look views up by id on each call and return null when the current layout lacks
     * the view.
     */
    public ImageView getImageAudio() {
        return (ImageView) findViewById(R.id.imageAudio);
    }

    public TextView getTextWord() {
        return (TextView) findViewById(R.id.textWord);
    }

    public ImageView getImageTitle() {
        return (ImageView) findViewById(R.id.imageTitle);
    }

    public ImageView getImageTitleRight() {
        return (ImageView) findViewById(R.id.imageTitleRight);
    }

    public View getToolbarShadow() {
        return findViewById(R.id.viewToolbarShadow);
    }

    /**
     * Loads the banner only when it has none loaded, unlike refreshAds, which reloads it every
     * time.
     */
    public void refreshAdBanner() {
        if (adBanner != null) {
            if (!adBanner.isLoaded()) {
                adBanner.loadAd(this);
            }
        }
    }

    /**
     * Uses the field's current text; searchView must be set, so this only works after initViews.
     */
    public void performSearch() {
        searchFor(
                searchView.getQuery().toString());
    }

    /**
     * Deactivates and forgets the search list; with entries on the stack it asks the manager to
     * pop up to and including the entry named msdict_search_fragment, otherwise it only refreshes
     * the drawer. onPause calls it every time.
     */
    void dismissSearchFragment() {
        if (null != searchFragment) {
            searchFragment.setActive(false);
            searchFragment = null;
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() == 0) {
                refreshDrawerState();
            } else {
                fm.popBackStackImmediate("msdict_search_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }


    /**
     * Prompts the user to download the whole dictionary unless it is not needed,
     * the download is already running or the user has suppressed the prompt.
     */
    protected boolean showDownloadPrompt() {
        // Returns true when a prompt is on screen, old or new, and false when none is shown;
        // downloadPromptShown is set where the answer cannot change during this instance, when a
        // dictionary is already downloaded or the user suppressed the prompt.
        if (downloadDialog != null) {
            return true;
        } else if (downloadPromptShown) {
            return false;
        } else if (!noDictDownloaded(this)) {
            downloadPromptShown = true;
            return false;
        }
        // Do not prompt for download if the download service is already running
        else if (DownloadService.isRunning()) {
            return false;
        }
        // Check if the user has choosen to suppress the download prompt
        else {
            boolean noPrompt = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("suppres-download-prompt", false);
            if (noPrompt) {
                downloadPromptShown = true;
                return false;
            }
            DictionarySettings settings = DictionarySettings.getInstance(this);

            // An ended trial gets no prompt but leaves downloadPromptShown false, so the check
            // runs again on the next call.
            if (settings.isTrialVersion()) {
                UsageCounter counter = UsageCounter.getInstance(this);
                if (!counter.isTrialActive(settings.getTrialStart(), settings.getTrialLength())) {
                    return false;
                }
            }

        }
        // Either button marks the prompt handled; only the positive one starts the download and,
        // if settings are on screen, refreshes their download state.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadPromptShown = true;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onDownloadRequested();
                    Fragment fragment = getDetailsFragment();
                    if (fragment instanceof SettingsFragment) {
                        SettingsFragment settings = (SettingsFragment) fragment;
                        settings.refreshDownloadState();
                    }

                }
            }
        };

        Context ctx = MSDictApp.getThemedContext(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.title_download_whole_dict);
        View content = View.inflate(ctx, R.layout.download_prompt, null);
        builder.setView(content);
        builder.setNegativeButton(R.string.btn_do_not_download, listener);
        builder.setPositiveButton(R.string.btn_download, listener);
        downloadDialog = builder.create();
        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // Reading the check box on dismiss covers both buttons and any cancel, including
                // the one from onPause.
                if (downloadDialog != null) {
                    // If the "Do not ask again" check box was checked then save in preferences
                    CheckBox checkBox = (CheckBox) downloadDialog.findViewById(R.id.check_box);
                    if (checkBox.isChecked()) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("suppres-download-prompt", true);
                        editor.commit();
                    }
                    // Clearing the field ends the already-showing state that makes
                    // showDownloadPrompt return true.
                    downloadDialog = null;
                }
            }
        });

        downloadDialog.show();
        return true;
    }


    /**
     * False while no helper exists, that is, before onCreate creates it.
     */
    public boolean checkMonetization() {
        return monetizationHelper != null ? monetizationHelper.check(this) : false;
    }


    /**
     * In multi-pane the about page belongs in a dialog, so a docked about fragment is popped and
     * shown again through showAboutDictionary, which uses the dialog form there.
     */
    void refreshDrawerState() {
        updateDrawerSelection();

        if (isMultiPane()) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.details_pane);
            if (fragment instanceof AboutDictionaryFragment) {
                onBackPressed();
                showAboutDictionary();
            }
        }
    }

    /**
     * Returns true when the agreement is showing (new or already up) and false when it was
     * accepted before or the asset cannot be read. The text is read fully from
     * LicenseAgreement.txt in assets with the default charset, and CRLF line ends become LF.
     * Accept stores the choice and refreshes ads when no key validation starts; decline or cancel
     * ends the process with System.exit.
     */
    boolean showLicenseAgreement() {
        boolean showed = true;
        if (!licenseDialogShown) {
            boolean showLicense = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_license_agreement", true);
            if (!showLicense) {
                showed = false;
            }
            // Read license text from assets
            else {
                String licenseText = null;
                try {
                    // Get and read the file
                    InputStream stream = this.getAssets().open("LicenseAgreement.txt");
                    if (stream == null)
                        return false;
                    int charsRead = 0;
                    StringBuffer readBuffer = new StringBuffer();
                    char[] buf = new char[1000];
                    // Decoding the whole stream keeps characters whole across the reads
                    InputStreamReader reader = new InputStreamReader(stream);
                    try {
                        while ((charsRead = reader.read(buf)) >= 0) {
                            // Append characters to the file buffer
                            readBuffer.append(buf, 0, charsRead);
                        }
                    } catch (IOException ex) {
                        return false;
                    } finally {
                        stream.close();
                    }
                    // Apply unix line break pattern
                    licenseText = readBuffer.toString();
                    licenseText = licenseText.replace("\r\n", "\n");
                } catch (IOException e) {
                    return false;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.license_agreement_title);
                builder.setMessage(licenseText);
                builder.setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // checkPredefinedKey returns true when a key validation has started, and
                        // ads are refreshed here only when it has not.
                        if (!checkPredefinedKey(DictionarySettings.getInstance(MainActivity.this))) {
                            refreshAds();
                        }
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("show_license_agreement", false);
                        editor.commit();
                        dialog.dismiss();
                        // Clearing the flag lets the startup prompts and promo checks gated on it
                        // run again.
                        licenseDialogShown = false;
                    }
                });
                builder.setNegativeButton(R.string.btn_decline, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        System.exit(0);
                    }
                });
                builder.show();
                licenseDialogShown = true;
            }
        }
        return showed;
    }

    /**
     * Runs once per install: the preference is set before the publisher check, so a dictionary
     * from any other publisher also marks it done. Returns true only when the notice dialog was
     * shown; getCompany must return non-null.
     */
    boolean showBrandingNotice() {
        boolean showed = true;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean shownBefore = pref.getBoolean("barding-notice-checked", false);
        if (!shownBefore) {
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putBoolean("barding-notice-checked", true);
            prefEditor.commit();
            // Get company
            DictionarySettings settings = DictionarySettings.getInstance(this);
            String dictCompany = settings.getCompany();
            // Check if the dictionary has a Pons logo
            if (dictCompany.equalsIgnoreCase("Pons") ||
                    dictCompany.equalsIgnoreCase("pons(hidden)") ||
                    dictCompany.equalsIgnoreCase("hidden(pons)") ||
                    dictCompany.equalsIgnoreCase("Klett")
                    ) {
                // Show branding notice message
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_branding_notice);
                builder.setMessage(String.format(this.getResources().getString(R.string.msg_branding_notice), "PONS"));
                builder.setNeutralButton(android.R.string.ok, null);
                builder.show();
            } else {
                showed = false;
            }
        } else {
            showed = false;
        }

        return showed;
    }

    /**
     * The branding notice comes first on a fresh launch; otherwise the launch intent's state is
     * handled.
     */
    private void checkBrandingAndLaunch() {
        if (!showBrandingNotice()) {
            handleLaunchState();
        }
    }

    /**
     * Starts the ad refresh that refreshTask then repeats.
     */
    private void startAdRefresh() {
        handler.post(refreshTask);
    }

    /**
     * Acts on the launch intent's action once billing is ready; NOTHING or WOTD actions, a
     * finishing activity or billing not ready end it at once. With a trial version and billing
     * ready it may upgrade and recreate, updates the remove-ads item and drawer, then shows the
     * promo once or a pending buy screen. Otherwise buy-type actions show the buy screen and
     * anything else waits in pendingNavigation.
     */
    void handleLaunchState() {
        String action = this.getIntent().getAction();
        if ("com.fenlerel.msdict.intent.action.NOTHING".equals(action)
                || "com.fenlerel.msdict.intent.action.WOTD".equals(action)
                || isFinishing() //do nothing if we are finishing
                || !isBillingReady())
            return;

        if (DictionarySettings.getInstance(this).isTrialVersion()
                && Billing.isReady()) {
            pendingNavigation = false;

            DictionarySettings pref = DictionarySettings.getInstance(this);
            // A freemium dictionary in a freemium build whose trial started and is over, without
            // pro or premium, is marked upgraded and the activity recreated; the rest of this
            // method still runs on this instance.
            if (MSDictApp.isFreemium(this)
                    && pref.isFreemiumDictionary()
                    && !MSDictApp.isProVersion(this)
                    && pref.getTrialStart() != 0
                    && !MSDictApp.isTrialMode(this)
                    && !MSDictApp.isPremium(this)) {
                MSDictApp.setUpgraded(true, this);
                recreateActivity();
            }

            if (removeAdsMenuItem != null) {
                removeAdsMenuItem.setVisible(Billing.isAdSupported(this));
            }

            ((DrawerAdapter) drawerList.getAdapter()).refresh();

            action = this.getIntent().getAction();
            if (!MSDictApp.promoShown) {
                showPromo(true);
            } else { //else show buy screen if pending
                // Buy-type actions are cleared after showing, so a replayed intent does not open
                // the buy screen again.
                if ("com.fenlerel.msdict.intent.action.BUY".equals(action)
                        || "com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)
                        || "com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)) {
                    showBuyScreen();
                    clearIntentAction();
                }
            }
        } else {
            if ("com.fenlerel.msdict.intent.action.BUY".equals(action)
                    || "com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)
                    || "com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)) {
                showBuyScreen();
                clearIntentAction();
            } else {
                pendingNavigation = true;
            }
        }
    }

    /**
     * Deletes every dictionary, bookmark and favorite, saving the emptied lists, then recreates
     * the activity; no confirmation is asked here.
     */
    public void clearDataAndRestart() {
        // Delete all dictionaries
        DictionarySettings.deleteAll(this);
        // Remove all bookmarks
        Bookmarks bookmarks = Bookmarks.getInstance(this);
        bookmarks.clear();
        bookmarks.save(this);
        // Remove all favorites
        Favorites favorites = Favorites.getInstance(this);
        favorites.clear();
        Favorites.save(this);

        recreateActivity();
    }

    /**
     * Honeycomb and later recreate in place; older versions finish and start again with the same
     * intent.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void recreateActivity() {
        // Recreate activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        } else {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    /**
     * onDownloadCompleted shows this when the download-completed broadcast arrives.
     */
    public void showDownloadReadyDialog() {
        // Show download ready message
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.message_download_ready_title);
        builder.setMessage(R.string.message_download_ready_text);
        builder.setNeutralButton(android.R.string.ok, null);
        builder.create().show();
    }

    public void showClipboardSettings() {
        showFragment(ClipboardSettingsFragment.newInstance());
    }

    /**
     * When the launch count qualifies for a rating request, the app may ask for one and the
     * network is up, the rate dialog path runs instead of the buy screen.
     */
    public void showPremiumScreen() {

        // Rate before going to premium screen
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int launches = AppUtils.getLaunchCount(this);

        if (RateHelper.checkLaunches(pref, launches)
                && MSDictApp.canAskForRating()
                && Network.isAvailable(this)) {
            showRateDialogIfEnabled();
            RateHelper.markShown();
        } else {
            showBuyScreen();
        }
    }

    /**
     * Does nothing while the offer-app dialog is attached. Otherwise an old buy dialog is
     * dismissed and a new one is added on a later main-loop pass, after checking again that
     * offer-app is not showing and, from API 17, that the activity is not destroyed.
     */
    public void showBuyScreen() {

        if (!isOfferAppShown()) {
            dismissBuyDialog();

            // Posting lets the dismissal above commit before a new dialog is added under the same
            // tag.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isOfferAppShown() && !(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && MainActivity.this.isDestroyed())) {
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        BuyDialog buyDialog = new BuyDialog();
                        fragmentTransaction.add(buyDialog, BuyDialog.TAG);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
            });
        }
    }

    /**
     * Offers the app stored earlier, or picks the first key the OfferApps checks allow, in the
     * order listed, and stores it. A toast reports when the chosen app is installed or nothing
     * qualifies.
     */
    public void offerInstallApp() {
        String packageName = OfferApps.getInstance().getOfferedApp();

        if (null == packageName) {

            if (OfferApps.canOfferPdfScanner(this)) {
                packageName = "quick_pdf_scanner";
            } else if (OfferApps.canOfferOffice(this)) {
                packageName = "office";
            } else if (OfferApps.canOfferFileCommander(this)) {
                packageName = "file_commander";
            } else if (OfferApps.canOfferUbReader(this)) {
                packageName = "ub_reader";
            }

            if (null != packageName) {
                OfferApps.getInstance().setOfferedApp(packageName, true, this);
            }
        }

        if (null != packageName && !OfferApps.isInstalled(this, packageName)) {
            offerApp(packageName);
        } else {
            Toast.makeText(this, "App is already installed or not available.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tries each URI of StoreLinks.URIS in order and stops after the first that starts an
     * activity; failures are printed and the next one is tried.
     */
    void openStoreLinks() {
        String[] uris = StoreLinks.URIS;
        if (null != uris) {
            for (int i = 0; i < uris.length; i++) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uris[i])));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void showProgressDialogDefault() {
        showProgressDialog(null);
    }

    public void searchWithoutQuery() {
        showSearchHelp(null);
    }

    /**
     * Shows the rate dialog only when remote config enables it, and only then marks it shown.
     */
    public void showRateDialogIfEnabled() {
        if (FirebaseRemoteConfig.getInstance().getBoolean("rate_dialog_enabled")) {
            FragmentManager fm = getSupportFragmentManager();
            RateDialogFragment frag = new RateDialogFragment();
            frag.show(fm, "Rate Dialog Fragment");
            RateHelper.markShown();
        }
    }

    /**
     * Skipped while the buy or remove-ads dialog is attached; the check repeats in the posted task
     * since either may be added meanwhile, and a state exception while adding is ignored.
     */
    public void showRemoveAdsScreen() {

        if (!isBuyDialogShown() && !isRemoveAdsShown()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isBuyDialogShown() && !isRemoveAdsShown())
                        try {
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            RemoveAdsDialog removeAdsDialog = new RemoveAdsDialog();
                            fragmentTransaction.add(removeAdsDialog, RemoveAdsDialog.TAG);
                            fragmentTransaction.commitAllowingStateLoss();
                        } catch (IllegalStateException e) {
                            //do nothing
                        }
                }
            });
        }
    }


    /**
     * Finds itemId by its idx= number, then appends non-separator items from 35 positions before
     * to 35 after (up to 71, fewer near the ends) to words, so callers pass an empty list. Returns
     * the index in words of the entry equal to itemId, or -1. When the idx is not found, position
     * is -1 and the window covers positions 0 to 34.
     */
    public int collectNearbyWords(WordListAdapter adapter, String itemId, ArrayList<String> words) {
        int newPos = -1;
        if (adapter != null && itemId != null) {
            // Locate the specified word position
            int wordId = parseIndex(itemId);

            int position = findPositionBinary(wordId, adapter, 0, adapter.getWordCount() - 1);
            // Get the list of nearest words
            int totalWords = 70;
            int startPos = Math.max(0, position - totalWords / 2);
            int endPos = Math.min(adapter.getCount() - 1, position + totalWords / 2);
            for (int j = startPos; j <= endPos; ++j) {
                // Skip separators
                if (adapter.getItemViewType(j) != 0)
                    continue;

                String word = (String) adapter.getItem(j);
                words.add(word);
                if (word.equals(itemId)) {
                    newPos = words.size() - 1;
                }
            }
        }
        return newPos;
    }


    /**
     * When billing was unavailable at the last startup promo check, the check reruns; otherwise a
     * navigation deferred by handleLaunchState is resumed.
     */
    @Override
    public void onBillingReady() {
        super.onBillingReady();

        if (billingUnavailable) {
            checkStartupPromo();
        } else if (pendingNavigation) {
            handleLaunchState();
        }
    }

    /**
     * Changes only the right margin of the toolbar's horizontal layout and keeps the other three.
     */
    public void setToolbarRightMargin(int rightMargin) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.linearToolbarHorizontal);
        Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) layout.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, rightMargin, layoutParams.bottomMargin);
    }

    /**
     * Builds a fresh unfiltered adapter for dictId and opens a pager over up to 71 positions
     * centred on position, skipping separators; the selected page is the word whose item id equals
     * position, or the first when none does.
     */
    public void showWordNearIndex(int position, String dictId) {
        int selection = 0;
        WordListAdapter adapter = new WordListAdapter();
        adapter.setDictionary(dictId);
        adapter.setFilter("");
        // Get the list of nearest words
        ArrayList<String> searchWordList = new ArrayList<String>();
        int totalWords = 70;
        int startPos = Math.max(0, position - totalWords / 2);
        int endPos = Math.min(adapter.getCount() - 1, position + totalWords / 2);
        for (int j = startPos; j <= endPos; ++j) {
            // Skip separators
            if (adapter.getItemViewType(j) != 0)
                continue;

            String word = (String) adapter.getItem(j);
            searchWordList.add(word);
            if (adapter.getItemId(j) == position) {
                selection = searchWordList.size() - 1;
            }
        }
        showFragment(WordPagerFragment.newInstance(searchWordList, selection));
    }

    /**
     * Same window as showWordNearIndex but found by word: findIndexByWord searches the unfiltered
     * index for query, compared in URI-encoded form, and when it is absent the pager shows only
     * fallbackWord.
     */
    public void showWordNear(String query, String dictId, String fallbackWord) {
        int selection = 0;
        WordListAdapter adapter = new WordListAdapter();
        adapter.setDictionary(dictId);
        adapter.setFilter("");
        ArrayList<String> searchWordList = new ArrayList<String>();
        int position = findIndexByWord(query, adapter.getIndex(), 0, adapter.getCount() - 1);
        if (position != -1) {
            int startPos = Math.max(0, position - 35);
            int endPos = Math.min(adapter.getCount() - 1, position + 35);
            for (int j = startPos; j <= endPos; ++j) {
                // Skip separators
                if (adapter.getItemViewType(j) != 0)
                    continue;

                searchWordList.add((String) adapter.getItem(j));
                if (adapter.getItemId(j) == position) {
                    selection = searchWordList.size() - 1;
                }
            }
        } else {
            searchWordList.add(fallbackWord);
        }
        showFragment(WordPagerFragment.newInstance(searchWordList, selection));
    }


    /**
     * Shows the size in megabytes, bytes / 1048576, so 52428800 bytes reads 50.0; the dialog
     * cannot be cancelled, so one button must be chosen. OK resumes the download service and
     * refreshes visible settings; Cancel sends it the stop action.
     */
    public void showDownloadWarning(long sizeInBytes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.message_download_warning_title);
        builder.setMessage(String.format(getString(R.string.message_download_warning_text), sizeInBytes / (1024.0 * 1024.0)));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent service = new Intent("com.fenlerel.msdict.RESUME", null, MainActivity.this,
                        DownloadService.class);
                startService(service);
                Fragment fragment = getDetailsFragment();
                if (fragment instanceof SettingsFragment) {
                    SettingsFragment settings = (SettingsFragment) fragment;
                    settings.refreshDownloadState();
                }

            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stop the download service
                Intent service = new Intent("com.fenlerel.msdict.STOP", null, MainActivity.this,
                        DownloadService.class);
                startService(service);
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }


    /**
     * Show progress indicator
     */
    public void showProgressDialog(DialogInterface.OnDismissListener listener) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Remove existing progress dialog
        Fragment frag = getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.class.getCanonicalName());
        if (null != frag) {
            ft.remove(frag);
        }
        progressDialog = new ProgressDialogFragment();
        if (null != listener) {
            progressDialog.setOnDismissListener(listener);
        }
        if (!isFinishing()) {
            try {
                ft.add(progressDialog, ProgressDialogFragment.class.getCanonicalName());
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                // Do nothing
            }
        }
    }

    public void showRecent(Fragment fragment) {
        showRecentAt(fragment, -1);
    }

    /**
     * pos goes to RecentFragment as its position argument; showRecent passes -1.
     */
    public void showRecentAt(Fragment oldFragment, int pos) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        RecentFragment fragment = new RecentFragment();
        Bundle data = new Bundle();
        data.putInt("position", pos);
        fragment.setArguments(data);
        replaceDetails(transaction, R.id.details_pane, fragment);
        transaction.addToBackStack("Recent");
        transaction.commit();
    }

    /**
     * Pushes a new favorites page under the back stack name Favorites.
     */
    private void showFavoritesFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FavoritesFragment favoritesFragment = new FavoritesFragment();
        replaceDetails(transaction, R.id.details_pane, favoritesFragment);
        transaction.addToBackStack("Favorites");
        transaction.commit();
    }


    /**
     * Resolves a link: a schemed link is handled below, and a scheme-less query goes through the
     * locked-dictionary, special-topic, bookmark and word-list handlers in that order, the first
     * returning true ending the chain, with the article page last.
     */
    @Override
    public void openLink(Fragment fragment, String query) {
        Link link = Link.parse(query);
        if (link.getScheme() != null) {
            if (!link.getScheme().equalsIgnoreCase("msdict")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.toString())));
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this scheme, so the link does nothing.
                }
                return;
            } else {
                // This strips the 7-character "msdict:" prefix and opens the rest as a link of its
                // own, so a doubled prefix is stripped too and the handlers below see a scheme-less
                // query. Any other scheme is passed to the system as a plain VIEW intent.
                openLink(fragment, query.substring(7));
                return;
            }
        }

        if (!showBuyIfLocked(query)
                && !handleDictionaryLink(query, link)
                && !handleBookmarkLink(query)
                && !showWordListFor(query)) {
            showWordPage(query);
        }
    }

    /**
     * Removes the container's current fragment explicitly before replacing it, then refreshes the
     * drawer; that refresh reads the page before commit, and backStackListener refreshes again
     * after commits that touch the back stack.
     */
    public void replaceDetails(FragmentTransaction ft, int container, Fragment afterFragment) {
        replaceDetails(ft, container, afterFragment, null);
    }

    public void replaceDetails(FragmentTransaction ft, int container, Fragment afterFragment, String tag) {
        Fragment beforeFragment = getSupportFragmentManager().findFragmentById(container);
        if (beforeFragment != null) {
            ft.remove(beforeFragment);
        }
        if (tag == null) {
            ft.replace(container, afterFragment);
        } else {
            ft.replace(container, afterFragment, tag);
        }
        updateDrawerSelection();
    }


    /**
     * Single listener slot: a new listener replaces the old one, and refreshAds notifies it.
     */
    @Override
    public void setAdListener(AdsManager.AdListener listener) {
        adListener = listener;
    }

    /**
     * Notified from onResumeRefresh once billing is ready.
     */
    public void setCacheListener(DictionarySettings.CacheListener listener) {
        this.cacheListener = listener;
    }

    protected void initSearchView() {
        setupSearchView(searchView);
    }

    public void clearSearchQuery() {
        if (searchView != null) {
            searchView.setQuery("", false);
        }
    }

    /**
     * Checks go network, then storage, then trial. Code 1 from checkStorage means the no-SD-card
     * message, and an expired trial shows the disabled-functionality message, then the promo,
     * instead of starting the download.
     */
    void onDownloadRequested() {
        if (!Network.isAvailable(this)) {
            NoConnectionDialog.show(this, null);
        } else {
            DictionarySettings settings = DictionarySettings.getInstance(this);
            int storageState = settings.checkStorage(this);
            // Storage code 1 is the only one handled here; any other value goes on to the trial
            // check.
            if (storageState == 1) {
                Context context = MSDictApp.getThemedContext(this);
                // No sdcard is available
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.title_no_sd_card);
                builder.setMessage(R.string.message_no_sd_card);
                builder.setNeutralButton(android.R.string.ok, null);
                builder.show();
            } else {
                if (settings.isTrialVersion()) {
                    UsageCounter counter = UsageCounter.getInstance(this);
                    if (!counter.isTrialActive(settings.getTrialStart(), settings.getTrialLength())) {

                        Context context = MSDictApp.getThemedContext(this);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.title_disabled_trial_funcitionality);
                        builder.setMessage(R.string.msg_disabled_trial_funcitionality);
                        builder.setNeutralButton(android.R.string.ok, null);

                        // Dismissing the ended-trial notice forces the promo through
                        // showPromo(true).
                        AlertDialog dialog = builder.create();
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                showPromo(true);
                            }
                        });
                        dialog.show();
                        return;
                    }
                }

                // Sends the start action to DownloadService.
                Intent service = new Intent("com.fenlerel.msdict.START", null, this,
                        DownloadService.class);
                startService(service);


            }
        }
    }


    /**
     * Called for each shown article: adds to articleCount, which drives the promo intervals, may
     * ask premium users for a rating, and unless tryStartupPrompts returns true runs the
     * monetization check and posts the formatted word into the search field when updateQuery is
     * set.
     */
    @Override
    public void onWordShown(String word, String link, boolean updateQuery) {
        MSDictApp.articleCount++;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int launches = AppUtils.getLaunchCount(this);
        if (Billing.hasPremium(this) && RateHelper.checkLaunches(pref, launches)
                && Network.isAvailable(this)) {
            showRateDialogIfEnabled();
            RateHelper.markShown();
        }
        if (!tryStartupPrompts(link)) {
            checkMonetization();
            if (word != null && word.length() > 0) {
                pendingQuery = WordFormatter.format(word);
                if (updateQuery) {
                    View view = findViewById(R.id.main_view);
                    if (view != null) {
                        view.post(setQueryTask);
                    }
                }
            }
        }
    }

    /**
     * reset pops the whole back stack and reconfigures the field first; getSearchView must then
     * find the view in the current layout.
     */
    public void showQuery(String query, boolean reset) {
        if (reset) {
            popAllBackStack();
            initSearchView();
        }
        getSearchView().setQuery(query, false);
        getSearchView().requestFocus();
    }

    /**
     * Closes the list dialog before the base class handles the list.
     */
    @Override
    public void onListReceived(ArrayList<String> list) {
        dismissListDialog();
        super.onListReceived(list);
    }

    /**
     * Marks the predefined key as checked so it is not tried again and refreshes ads. On success
     * it stores the premium flag, wipes data when the dictionary has abbreviations, recreates and
     * closes the buy dialog; on failure before any counted use it resets promoShown and finishes.
     * onDataChanged runs in both cases.
     */
    @Override
    public void onPremiumResult(boolean result) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefEditor.putBoolean("predefined-key-checked", true);
        prefEditor.commit();
        refreshAds();
        if (result) {
            MSDictApp.getPreferences(getApplicationContext())
                    .edit()
                    .putBoolean("isPremium", true)
                    .commit();
            MSDictApp.premiumActivated = true;

            // Remove abbreviations if exists
            if (DictionarySettings.getInstance(this).hasAbbreviations()) {
                clearDataAndRestart();
            }
            recreateActivity();
            dismissBuyDialog();
        } else {
            if (UsageCounter.getInstance(this).getCount() <= 0) {
                MSDictApp.promoShown = false;
                finish();
            }
        }
        onDataChanged();
    }

    /**
     * Returns true only when an online validation of the license's predefined key has started, so
     * the caller waits instead of refreshing ads. Non-trial versions, an existing key or an
     * already checked key give false; with no predefined key the check is marked done, while
     * offline it is left unmarked and retried on a later call.
     */
    boolean checkPredefinedKey(DictionarySettings settings) {
        // Predefined key is checked only for trial versions
        if (settings != null && settings.isTrialVersion()) {
            refreshLicense();
            License license = License.getInstance();
            if (!license.hasKey()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (!prefs.getBoolean("predefined-key-checked", false)) {
                    String predefinedKey = license.getPredefinedKey();
                    if (predefinedKey == null) {
                        // Predefined key not found, proceed to accept license check
                        SharedPreferences.Editor prefEditor = prefs.edit();
                        prefEditor.putBoolean("predefined-key-checked", true);
                        prefEditor.commit();
                    } else if (AppUtils.isOnline(this)) {
                        KeyValidationTask task = new KeyValidationTask(this);
                        task.validate(predefinedKey);

                        // Wait for the result
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Toggles rather than shows, so a keyboard already forced open is hidden instead.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Returning false leaves every menu action to other handlers.
     */
    @Override
    public boolean handleAction(MenuAction action) {
        return false;
    }

    public void clearMenu() {
        if (toolbar != null) {
            toolbar.getMenu().clear();
        }
    }

    @Override
    public void onBuyRequested() {
        showBuyScreen();
    }


    /**
     * A freemium dictionary with abbreviations wipes all data and restarts on each billing update.
     */
    @Override
    public void onBillingUpdated() {
        super.onBillingUpdated();
        if (DictionarySettings.getInstance(this).isFreemiumDictionary()
                && DictionarySettings.getInstance(this).hasAbbreviations()) {
            clearDataAndRestart();
        }
    }

    /**
     * Pushes the word-of-day page for the given time under its class name; allowing state loss
     * lets intent handling call it after state is saved.
     */
    public void showWordOfDay(long timeInMillis) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        WordOfDayFragment newFragment = WordOfDayFragment.newInstance(timeInMillis);
        replaceDetails(ft, R.id.details_pane, newFragment);
        ft.addToBackStack(WordOfDayFragment.class.getCanonicalName());
        ft.commitAllowingStateLoss();
    }

    /**
     * Reuses a word list already in the details pane, otherwise pushes a new one tagged
     * msdict_search_fragment and offset by the search field's left edge. It then shows, activates
     * and queries it; with setFocus the field gets focus and the keyboard on a later main-loop
     * pass. searchView must be set.
     */
    public void showSearchFragment(String query, boolean setFocus) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft;
        int left = searchView.getLeft();
        Fragment fragment = fm.findFragmentById(R.id.details_pane);
        if (fragment instanceof WordListFragment) {
            searchFragment = (WordListFragment) fragment;
        } else {
            searchFragment = WordListFragment.newInstance(query, left);
            ft = fm.beginTransaction();

            replaceDetails(ft, R.id.details_pane, searchFragment,
                    "msdict_search_fragment");

            ft.addToBackStack(WordListFragment.class.getCanonicalName());
            ft.commitAllowingStateLoss();
        }
        // A second transaction shows the fragment in case it was hidden; it commits after the
        // first, so the new fragment is already added.
        ft = fm.beginTransaction();
        ft.show(searchFragment);

        ft.commitAllowingStateLoss();

        searchFragment.setActive(true);

        searchFragment.setQuery(query);

        if (setFocus) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getSearchView().requestFocus();
                    showKeyboard();
                }
            });
        }

    }


    /**
     * Both word-list callbacks push a pager with the given words and selected index through
     * showFragment.
     */
    @Override
    public void showWordList(ArrayList<String> listOfWords,
                             int indexWordListSelection) {
        showFragment(WordPagerFragment.newInstance(listOfWords, indexWordListSelection));
    }

    @Override
    public void openWordList(ArrayList<String> listOfWords, int selection) {
        showFragment(WordPagerFragment.newInstance(listOfWords, selection));
    }

    @Override
    public Activity getActivity() {
        return this;
    }


    /**
     * Every search typed into the field lands here and opens the search list without moving focus.
     */
    public void searchFor(String query) {
        showSearchFragment(query, false);
    }


    @Override
    public void onAdsRefresh() {
        refreshAds();
    }

    /**
     * A pager of one page, used when no neighbouring words are known.
     */
    public void showSingleWord(String query) {
        ArrayList<String> searchWordList = new ArrayList<String>();
        searchWordList.add(query);
        showFragment(WordPagerFragment.newInstance(searchWordList, 0));
    }

    /**
     * false shows the back arrow set in initViews in place of the drawer icon.
     */
    public void setDrawerIndicator(boolean flag) {
        drawerToggle.setDrawerIndicatorEnabled(flag);
    }

    /**
     * Forwards the refresh to a listening details fragment, replays a pending intent and startup
     * checks, and only once billing is ready checks the startup promo, notifies the cache listener
     * and refreshes ads.
     */
    @Override
    public void onResumeRefresh() {
        super.onResumeRefresh();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
        if (fragment instanceof MSDictApp.RefreshListener) {
            MSDictApp.RefreshListener refreshFragment = (MSDictApp.RefreshListener) fragment;
            refreshFragment.onResumeRefresh();
        }

        runStartupChecks();
        if (isBillingReady()) {
            checkStartupPromo();

            if (cacheListener != null) {
                cacheListener.onCacheChanged();
            }
            refreshAds();
        }
    }


    /**
     * A touch that starts outside the focused text field's global visible rect, compared with the
     * raw screen position, clears its focus and hides the keyboard; the event still goes on to
     * normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {

                Rect r = new Rect();
                view.getGlobalVisibleRect(r);
                int rawX = (int) (event.getRawX());
                int rawY = (int) (event.getRawY());
                if (!r.contains(rawX, rawY)) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * A newly loaded dictionary closes any open buy dialog.
     */
    @Override
    protected void onDictionaryLoaded() {
        dismissBuyDialog();
    }

    /**
     * Stores the language even before the search view exists, so setupSearchView applies it later.
     */
    public void setSearchLanguage(String language) {
        this.searchLanguage = language;
        if (searchView != null) {
            searchView.setLanguage(language);
        }
    }

    public void showSearchScreen(boolean showKeyboard) {
        showSearchFragment("", showKeyboard);
    }

    /**
     * Runs only while resumed: rebuilds the drawer adapter, refreshes ads and the details page's
     * buttons, and for freemium non-pro installs outside an unpaid trial may show the download
     * prompt and closes the buy dialog.
     */
    @Override
    protected void onDataChanged() {
        if (isActivityResumed()) {
            // refresh drawer
            drawerList.setAdapter(new DrawerAdapter(this));

            refreshAds();

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
            if (fragment instanceof UsageCounter.Refreshable) {
                UsageCounter.Refreshable buttons = (UsageCounter.Refreshable) fragment;
                buttons.refreshButtons();
            }

            boolean showFreemiumOffer = MSDictApp.isTrialMode(this) && !Billing.hasPremium(this);
            if (MSDictApp.isFreemium(this) && !showFreemiumOffer) {
                if (!MSDictApp.isProVersion(this)) {
                    showDownloadPrompt();
                    dismissBuyDialog();
                }
            }
        }
    }

    public void showSearchHelp(String query) {
        showLookupHelp(query, "search");
    }

    /**
     * Dismisses any old help dialog and adds the new one on a later main-loop pass, so the
     * dismissal commits first; mode is define for links and search for queries.
     */
    public void showLookupHelp(final String query, final String mode) {
        dismissLookupHelp();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(LookupHelpDialog.newInstance(query, mode), LookupHelpDialog.TAG);
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
    }

    public void setToolbarTitleVisible(boolean visible) {
        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        if (titleView != null) {
            if (visible) {
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expects the drawer adapter set in onResume or onDataChanged to be a DrawerAdapter.
     */
    @Override
    protected void onListRefresh() {
        DrawerAdapter adapter = (DrawerAdapter) drawerList.getAdapter();
        adapter.refresh();
    }

    /**
     * Skipped while the buy dialog is attached; otherwise replaces any offer-app dialog with one
     * for packageName on a later pass, checking the buy dialog again, and logs the offer at once
     * even if the posted add is later skipped.
     */
    public void offerApp(final String packageName) {
        if (!isBuyDialogShown()) {
            dismissOfferApp();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isBuyDialogShown()) {
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        OfferAppDialog offerAppDialog = OfferAppDialog.newInstance(packageName);
                        fragmentTransaction.add(offerAppDialog, OfferAppDialog.TAG);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
            });
            Analytics.logEvent(this, "Offer_App_" + packageName);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //                             <CARD FORWARDING>                                              //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void openCardPayment() {
        // Opens the card payment page with a progress bar and without errors on warnings, under
        // request code 4101, which onActivityResult sends to handleBillingResult.
        Intent cardPayIntent = new Intent(MainActivity.this, PayWithCardWebActivity.class);
        cardPayIntent.putExtra("show_progress_bar", true);
        cardPayIntent.putExtra("show_error_on_warning", false);
        startActivityForResult(cardPayIntent, 4101);
    }

    /**
     * Recorded so showFragment can finish the mode before the next page swap.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onActionModeStarted(ActionMode mode) {
        actionMode = mode;
        super.onActionModeStarted(mode);
    }


    @Override
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        boolean result = false;

        // 4101 is the card payment activity and 4201 the bulk notification screen. Every other
        // request code is offered to billing, and goes on to the fragments only when billing does
        // not take it.
        if (aRequestCode == 4101) {
            handleBillingResult(aResultCode, aData);
        } else if (aRequestCode == 4201) {
            // ignore result
        } else {
            // The buy dialog is dismissed before billing sees the result, and a billing exception
            // leaves result false so the fragments still get it.
            try {
                dismissBuyDialog();

                result = Billing.getInstance().handleActivityResult(
                        aRequestCode, aResultCode, aData);
            } catch (Exception e) {
                // ignore
            }
            if (!result) {
                super.onActivityResult(aRequestCode, aResultCode, aData);
            }
        }
    }

    /**
     * An open drawer closes first; an article with its own history goes back inside it; otherwise,
     * on the last stack entry in single pane, the search text is cleared before the default back
     * runs. An IllegalStateException from backing after state is saved is printed, not thrown.
     */
    @Override
    public void onBackPressed() {


        try {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (ArticleFragment.class
                        .isInstance(fragmentManager.findFragmentById(R.id.details_pane))) {
                    ArticleFragment fragment = (ArticleFragment) fragmentManager
                            .findFragmentById(R.id.details_pane);
                    if (fragment.canGoBack()) {
                        fragment.goBack();
                        return;
                    }
                }

                if (fragmentManager.getBackStackEntryCount() == 1) {
                    if (!isMultiPane()) {
                        clearSearchQuery();
                    }
                }
                super.onBackPressed();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The drawer toggle needs configuration changes to keep its indicator in step.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up views and the back-stack listener; on a fresh start it locks single-pane devices to
     * portrait, installs the home page synchronously and runs the branding and launch check, while
     * a restored start keeps its restored fragments and clears intentPending. The handler,
     * monetization helper and ad refresh loop are created on every start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MSDictApp.debugMode) {
            StrictMode.enableDefaults();
        }

        ((MSDictApp) getApplication()).setRefreshListener(this);


        initViews();

        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(backStackListener);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The refresher's callback is moved onto the UI thread before onDataChanged, which touches
        // views.
        uiRefresher = new UiRefresher(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onDataChanged();

                    }
                });

            }
        });
        if (savedInstanceState == null) {
            pendingNavigation = false;
            if (!isMultiPane()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            FragmentTransaction ft = fm.beginTransaction();
            replaceDetails(ft, R.id.details_pane, new HomeFragment());
            ft.commit();
            // Running the transaction now puts the home page in the details pane before
            // checkBrandingAndLaunch and later lookups read it.
            getSupportFragmentManager().executePendingTransactions();

            checkBrandingAndLaunch();
        } else {
            intentPending = false;
        }

        // handler is created after checkBrandingAndLaunch, so code run from that check must not
        // use it.
        handler = new Handler();
        if (monetizationHelper == null) {
            monetizationHelper = new MonetizationHelper(this);
        }
        startAdRefresh();
    }

    /**
     * Releases the banner's static ad list entries, the monetization helper, the back-stack
     * listener, cached menu and fragment references and the view tree, then requests garbage
     * collection.
     */
    @Override
    public void onDestroy() {

        for (com.facebook.ads.g ad : SmartAdBanner.facebookAds) {
            if (ad != null) {
                ad.b();
            }
        }
        if (monetizationHelper != null) {
            monetizationHelper.destroy();
        }
        super.onDestroy();

        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        // Release references to this activity
        searchMenuItem = null;
        searchFragment = null;

        releaseView(findViewById(R.id.main_view));

        if (adBanner != null) {
            adBanner.destroy();
        }

        System.gc();

    }

    /**
     * Dispatches drawer taps by the adapter's item id, each branch opening its page and naming an
     * analytics event logged as Navigation_Drawer_ plus the event; an unknown id logs NONE. The
     * drawer closes for any id other than 0.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.details_pane);

        FragmentTransaction ft;
        String event = "NONE";
        if (id == 503L) {
            event = "ABOUT";
            showAboutDictionary();
        } else if (id == 502L) {
            event = "HELP";
            if (Network.isAvailable(this)) {
                Intent intent = new Intent(MainActivity.this, UserGuideActivity.class);
                startActivity(intent);
            } else {
                NoConnectionDialog.show(MainActivity.this, null);
            }
        } else if (id == 104L) {
            event = "GO_PREMIUM";
            showPremiumScreen();
        } else if (id == 301L) {
            event = "WORD_DAY";
            showWordOfDay(Calendar.getInstance().getTimeInMillis());
        } else if (id == 102L) {
            event = "SPECIAL_TOPICS";
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            SpecialTopicsFragment fragmentTopics = new SpecialTopicsFragment();
            replaceDetails(transaction, R.id.details_pane, fragmentTopics);
            transaction.addToBackStack(fragmentTopics.getClass().getCanonicalName());
            transaction.commit();
        } else if (id == 201L) {
            event = "RECENT";
            showRecent(fragment);
        } else if (id == 202L) {
            event = "FAVORITES";
            showFavoritesFragment(fragment);
        } else if (id == 100L) {
            // Home clears the whole stack first and then replaces the page without a back entry,
            // resetting the search field as well.
            popAllBackStack();
            event = "HOME";
            ft = getSupportFragmentManager().beginTransaction();
            replaceDetails(ft, R.id.details_pane, new HomeFragment());
            ft.commit();

            initSearchView();
            clearSearchQuery();
        } else if (id == 101L) {
            event = "DICTIONARY";

            // Show search fragment
            ft = getSupportFragmentManager().beginTransaction();

            // Also, create the searchFragment now so we can interact with it
            searchFragment = WordListFragment.newInstance("", 0);
            replaceDetails(ft, R.id.details_pane, searchFragment);

            ft.addToBackStack(WordListFragment.class.getCanonicalName());
            ft.commit();

        } else if (id == 501L) {
            event = "SETTINGS";
            // Show settings fragment
            ft = getSupportFragmentManager().beginTransaction();
            SettingsFragment settingsFragment = new SettingsFragment();
            replaceDetails(ft, R.id.details_pane, settingsFragment);
            ft.addToBackStack("Settings");
            ft.commit();
        } else if (id == 401L) {
            event = "RATE";
            showRateDialog();
        } else if (id == 402L) {
            event = "SHARE";
            ShareDialog.show(this);
        }

        Analytics.logEvent(this, "Navigation_Drawer_" + event);

        if (id != 0) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * A printable key other than Tab that the base class did not take, typed while the search
     * field lacks focus, expands the search item and starts the query with that character. Returns
     * true when the base class or this code used the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = true;
        if (!super.onKeyDown(keyCode, event)) {
            if (getCurrentFocus() != searchView
                    && event.getUnicodeChar() != 0) {
                if (keyCode == KeyEvent.KEYCODE_TAB) {
                    handled = false;
                } else {
                    if (searchMenuItem != null) {
                        searchMenuItem.expandActionView();
                        String keyStr = "" + (char) event.getUnicodeChar();
                        searchView.setQuery(keyStr, false);
                        searchView.requestFocus();
                    } else {
                        handled = false;
                    }
                }

            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * Routes an intent by action. Buy-type actions close the buy dialog and are stored; while
     * resumed, bulk promos go to handleBulkNotification and the others to handleLaunchState,
     * otherwise they wait in intentPending. Word of day shows at once. Anything else is stored
     * while paused, or handled now when resumed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if (null != drawerLayout) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }

        if ("com.fenlerel.msdict.intent.action.BUY".equals(action)
                || "com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)
                || "com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)) {
            dismissBuyDialog();
            Analytics.logIntentAction(this, action);
            setIntentAction(action);
            if (resumed) {
                if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)) {
                    handleBulkNotification(intent);
                } else { // personal promos
                    handleLaunchState();
                }
            } else {
                intentPending = true;
            }
        } else if ("com.fenlerel.msdict.intent.action.WOTD".equals(action)) {
            dismissBuyDialog();
            handleWordOfDay(action);
        } else {
            if (!isActivityResumed()) {
                intentPending = true;
                setIntent(intent);
            } else {
                intentPending = false;
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    // Pop everything on the backstack
                    FragmentManager fm = getSupportFragmentManager();
                    try {
                        if (fm.getBackStackEntryCount() > 0) {
                            // Popping inclusively from the first entry empties the stack in one
                            // step.
                            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
                            fm.popBackStackImmediate(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // VIEW is handled like DICTIONARY_SEARCH, and CACHE_INDEX_DIALOG shows a progress
                // dialog without a dismiss listener.
                if (action != null) {
                    if (action
                            .equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH")) {
                        handleDictIntent(intent);
                    } else if (action.equals(Intent.ACTION_SEARCH)) {
                        handleQueryIntent(intent);
                    } else if (action
                            .equals("com.fenlerel.msdict.intent.action.LOCATE")) {
                        handleLocateIntent(intent);
                    } else if (action.equals(Intent.ACTION_VIEW)) {
                        handleDictIntent(intent);
                    } else if (action
                            .equals("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS")) {
                        showClipboardSettings();
                    } else if (action.equals("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG")) {
                        showProgressDialogDefault();
                    }
                }
            }
        }
    }

    /**
     * The search item stays hidden, since the search view is always in the toolbar. Expanding it
     * hands the intent that a locate request turned into a view on, once.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action view is an empty View; the expand callback hands on the stored intent, clears
        // it and returns false, which stops the expansion, while collapsing is allowed.
        searchMenuItem = menu.add(R.string.search_field_hint).setVisible(false)
                .setActionView(new View(this))
                .setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        handleDictIntent(getIntent());
                        clearIntentAction();
                        return false;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        return true;
                    }
                });
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // A locate intent left pending for the item goes on now that it exists.
        if (intentPending && "com.fenlerel.msdict.intent.action.LOCATE".equals(getIntent().getAction())) {
            handleLocateIntent(getIntent());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle takes the home button while its indicator is on; otherwise home acts
        // as back.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                onBackPressed();
            }
            break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Cancelling the download prompt runs its dismiss listener, which saves a checked do-not-ask
     * box; with the receivers removed, download broadcasts sent while paused are not delivered
     * here.
     */
    @Override
    public void onPause() {
        MSDictApp.onActivityPaused();
        resumed = false;
        if (downloadDialog != null) {
            downloadDialog.cancel();
        }

        dismissSearchFragment();
        if (adBanner != null) {
            adBanner.pause();
        }

        unregisterReceivers();

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the toggle's icon match the drawer's restored state.
        drawerToggle.syncState();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads back the values onSaveInstanceState wrote; the restored search term is set with
        // submit true.
        super.onRestoreInstanceState(savedInstanceState);
        downloadPromptShown = savedInstanceState
                .getBoolean("suppres-download-prompt");
        setSearchLanguage(savedInstanceState.getString("MainActivity.SearchLanguage"));
        if (savedInstanceState.getBoolean("language-bar")) {
            updateLanguageBar();
        }
        if (savedInstanceState.containsKey("search-term") && searchView != null) {
            searchView.setQuery(savedInstanceState.getString("search-term"), true);
        }
    }

    /**
     * Marks the activity resumed before the checks that depend on it, rebuilds the drawer,
     * refreshes monetization and rate counters, drops the offer dialog once its app is installed,
     * runs startup checks for trial versions, loads the banner except on settings, handles an
     * offline search intent and registers receivers.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        MSDictApp.onActivityResumed();

        if (drawerList != null) {
            drawerList.setAdapter(new DrawerAdapter(this));
        }

        refreshMonetization();

        int launches = AppUtils.getLaunchCount(this);
        if (launches > 0) {
            RateHelper.checkLaunches(PreferenceManager.getDefaultSharedPreferences(this), launches);
        }

        DictionarySettings pref = DictionarySettings.getInstance(this);

        if (OfferApps.isOfferedAppInstalled(this)) {
            refreshAds();
            dismissOfferApp();
        }

        if (pref.isTrialVersion()) {
            runStartupChecks();
        }


        updateDrawerSelection();
        if (adBanner != null && !(getDetailsFragment() instanceof SettingsFragment)) {
            adBanner.loadAd(this);
        }
        handleSearchIntent();
        registerReceivers();
    }

    /**
     * Saves the download prompt flag, search language, language bar visibility and search text for
     * onRestoreInstanceState, before the base class saves its own state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("suppres-download-prompt", downloadPromptShown);
        outState.putString("MainActivity.SearchLanguage", searchLanguage);
        outState.putBoolean("language-bar",
                findViewById(R.id.relativeLanguageBar).getVisibility() == View.VISIBLE);
        if (searchView != null) {
            outState.putString("search-term", searchView.getQuery().toString());
        }

        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Always returns false, so the system search UI does not open.
     */
    @Override
    public boolean onSearchRequested() {
        // We get here when the user presses the search action. If we have a
        // search menu item, expand the action view there.
        if (searchMenuItem != null) {
            searchMenuItem.expandActionView();
        }
        return false;
    }

    /**
     * Each start re-syncs the drawer and configures the search view again, restoring the query
     * listener that onStop removes.
     */
    @Override
    public void onStart() {
        super.onStart();

        refreshDrawerState();
        SearchView searchView = getSearchView();
        setupSearchView(searchView);
    }

    /**
     * Removes the pending search and the query listener so text changes while stopped start no
     * search, and runs stopTask once.
     */
    @Override
    public void onStop() {

        if (searchView != null) {
            searchView.removeCallbacks(searchRunnable);
            searchView.setOnQueryTextListener(null);
        }

        if (stopTask != null) {
            new Handler().post(stopTask);
            stopTask = null;
        }

        super.onStop();
    }

    /**
     * Refreshes the license, replays a pending intent through onNewIntent, then shows the license
     * agreement or starts key validation; ads are refreshed here only when neither happened.
     */
    private void runStartupChecks() {
        refreshLicense();
        if (intentPending) {
            onNewIntent(this.getIntent());
        }

        if (!showLicenseAgreement()
                && !checkPredefinedKey(DictionarySettings.getInstance(this))) {
            refreshAds();
        }
    }

    /**
     * Acts only for non-trial versions holding a search intent: online it returns at once; offline
     * it submits the query into the field and shows the no-connection dialog.
     */
    private void handleSearchIntent() {
        DictionarySettings pref
                = DictionarySettings.getInstance(MainActivity.this);

        if (!pref.isTrialVersion()) {
            Intent intent = getIntent();
            boolean hasSearch = Intent.ACTION_SEARCH.equals(intent.getAction());
            if (hasSearch) {
                if (AppUtils.isOnline(this)) {
                    return;
                }
                SearchView searchView = getSearchView();
                if (searchView != null) {
                    String query = intent
                            .getStringExtra("query");
                    searchView.setQuery(query, true);
                    NoConnectionDialog.show(this, null);
                }

            }
        }
    }

    private void refreshMonetization() {
        if (monetizationHelper != null) {
            monetizationHelper.refresh(this);

        }
    }

    /**
     * With two or more shelf dictionaries, shows the bar with the current dictionary's title first
     * and wires the switch button; otherwise the bar is hidden. Only the first two shelf entries
     * take part.
     */
    public void updateLanguageBar() {
        final RelativeLayout relativeLanguage = (RelativeLayout) findViewById(R.id.relativeLanguageBar);
        DictionaryInfo[] shelf = DictionarySettings.getInstance(this).getDictionaries();

        if (shelf.length > 1) {
            relativeLanguage.setVisibility(View.VISIBLE);
            TextView textLanguageFirst = (TextView) relativeLanguage.findViewById(R.id.textLanguageFirst);
            TextView textLanguageSecond = (TextView) relativeLanguage.findViewById(R.id.textLanguageSecond);

            if (getLanguageIndex() == 0) {
                textLanguageFirst.setText(shelf[0].title);
                textLanguageSecond.setText(shelf[1].title);
            } else {
                textLanguageFirst.setText(shelf[1].title);
                textLanguageSecond.setText(shelf[0].title);
            }
            ImageButton buttonSwitch = (ImageButton) relativeLanguage.findViewById(R.id.buttonSwitchlanguage);
            buttonSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The switch picks the other of the first two dictionaries; a locked one shows
                    // the premium screen instead. Otherwise it saves LastOpenDict, updates the
                    // search language, animates the swap and points a visible word list at the new
                    // dictionary.
                    int index = 1;
                    if (getLanguageIndex() == 1) {
                        index = 0;
                    }
                    DictionaryInfo[] shelf = DictionarySettings
                            .getInstance(MainActivity.this).getDictionaries();
                    DictionaryInfo item = shelf[index];
                    if (!showBuyIfLocked(item.getId())) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("LastOpenDict", item.getId());
                        edit.apply();
                        MainActivity.this.searchLanguage = item.getLanguage();
                        setSearchLanguage(searchLanguage);
                        animateLanguageBar();
                        Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
                        if (detailFragment instanceof WordListFragment) {
                            WordListFragment alphabetFragment = (WordListFragment) detailFragment;
                            alphabetFragment.setDictionary(item.getId());
                        }
                    }
                }
            });

        } else {
            relativeLanguage.setVisibility(View.GONE);
        }
    }

    /**
     * 1 when there are two or more dictionaries and the current id differs from the first's, else
     * 0; the current id must be non-null. Example: shelf A, B with current B gives 1, and with
     * current A gives 0.
     */
    public int getLanguageIndex() {
        DictionaryInfo[] shelf = DictionarySettings.getInstance(this).getDictionaries();
        return shelf.length > 1 && !MSDictApp.getCurrentDictId(this).equals(shelf[0].getId()) ? 1 : 0;
    }

    /**
     * Read from a boolean resource, so it follows the resource qualifiers of the current
     * configuration.
     */
    public boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * Hide search ad banner
     */
    public void hideAdBanner() {
        if (adBanner != null) {
            adBanner.pause();
            adBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Titles go to the custom toolbar_title view, since initViews turned the toolbar's own title
     * off, and also to the base activity.
     */
    @Override
    public void setTitle(int titleId) {
        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(titleId);
        }
        super.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
        super.setTitle(title);
    }

    /**
     * Looked up by id on each call; the same view as the searchView field while this layout is
     * set.
     */
    public SearchView getSearchView() {
        return (SearchView) findViewById(R.id.search_view);
    }

    public View getToolbarLayout() {
        return findViewById(R.id.layoutToolbar);
    }

    public View getLanguageBar() {
        return findViewById(R.id.languageBar);
    }

}
