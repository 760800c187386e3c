/*
 * newInstance stores the id and the buy flag in arguments, and onCreateView reads them back to
 * fill the lists_page layout from DictionarySettings. The trial line stays empty for full versions
 * and for premium users, and the language code is shown as its name in the default locale.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.data.DictionarySettings;

import java.util.Locale;

/** Title, publisher, language and trial state of a dictionary; optionally offers Buy. */
public class AboutDictionaryFragment extends DialogFragment {

    public interface Listener {
        void onBuyRequested();
    }

    public static AboutDictionaryFragment newInstance(String dictId, boolean offerBuy) {
        AboutDictionaryFragment fragment = new AboutDictionaryFragment();
        Bundle args = new Bundle();
        args.putString("id", dictId);
        args.putBoolean("buy", offerBuy);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lists_page, container, false);
        DictionarySettings settings = DictionarySettings.getInstance(getActivity());
        DictionaryInfo info = settings.getDictionary(getArguments().getString("id"));
        String trial = "";
        if (settings.isTrialVersion() && !MSDictApp.isPremium(getActivity())) {
            // Milliseconds left in the trial; zero or less, or trial mode being off, shows the
            // expired text instead.
            long left = settings.getTrialStart() + settings.getTrialLength() - System.currentTimeMillis();
            // Adding 86,399,999 before dividing by a day's 86,400,000 ms rounds up: 1 ms left
            // shows 1 day, and 86,400,001 ms shows 2.
            trial = left > 0 && MSDictApp.isTrialMode(getActivity())
                    ? getString(R.string.about_trial_days, (left + 86399999L) / 86400000L)
                    : getString(R.string.about_trial_expired);
        }
        ((TextView) view.findViewById(R.id.lists_title)).setText(info.title);
        ((TextView) view.findViewById(R.id.lists_text)).setText(getString(R.string.about_text,
                info.getCompany(), new Locale(info.getLanguage()).getDisplayLanguage(), trial));
        if (getArguments().getBoolean("buy")) {
            // The button is made in code and appended to lists_box, so it exists only when the buy
            // flag was set.
            Button buy = new Button(getActivity());
            buy.setId(R.id.lists_buy);
            buy.setText(R.string.about_buy);
            // The host activity must implement Listener, or the click throws ClassCastException.
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Listener) getActivity()).onBuyRequested();
                }
            });
            ((ViewGroup) view.findViewById(R.id.lists_box)).addView(buy);
        }
        return view;
    }
}
