/*
 * A settings page made of a single checkbox, which stores the clipboard-lookup switch in the
 * default shared preferences.
 */
package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class ClipboardSettingsFragment extends Fragment {
    public static ClipboardSettingsFragment newInstance() {
        return new ClipboardSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        CheckBox box = new CheckBox(getActivity());
        box.setText(R.string.clipboard_lookup);
        // Starts unchecked when nothing is stored; the value is set before the listener is
        // attached, so showing it writes nothing.
        box.setChecked(prefs.getBoolean("clipboard-lookup", false));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Each toggle is saved at once with apply, which writes to disk in the background.
                prefs.edit().putBoolean("clipboard-lookup", checked).apply();
            }
        });
        return box;
    }
}
