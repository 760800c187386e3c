/*
 * Shows a centered welcome text as the home page and asks MainActivity, whose type the host must
 * have, to update its language bar.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class HomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        TextView text = new TextView(getActivity());
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.search_home_welcome);
        return text;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so coming back from another screen also refreshes the bar.
        super.onResume();
        ((MainActivity) getActivity()).updateLanguageBar();
    }
}
