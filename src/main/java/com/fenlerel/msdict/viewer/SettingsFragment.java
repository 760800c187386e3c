/*
 * Settings screen with three buttons, for download, clipboard settings and clearing data, that
 * forward to MainActivity, plus a line showing the download state. The state is refreshed on
 * resume and whenever a local broadcast with DownloadService.STATE arrives. The receiver is
 * registered only between onResume and onPause, so broadcasts sent while paused are missed, and
 * the refresh in onResume covers them.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.fenlerel.msdict.viewer.data.DictionarySettings;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    private View view;
    /**
     * Kept in a field so the same receiver object can be unregistered in onPause.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDownloadState();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.settings, container, false);
        view.findViewById(R.id.button_download).setOnClickListener(this);
        view.findViewById(R.id.button_clipboard).setOnClickListener(this);
        view.findViewById(R.id.button_clear_data).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes before registering, so the screen is right even if no broadcast ever comes.
        refreshDownloadState();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter(DownloadService.STATE));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        if (v.getId() == R.id.button_download) {
            activity.onDownloadRequested();
        } else if (v.getId() == R.id.button_clipboard) {
            activity.showClipboardSettings();
        } else {
            activity.clearDataAndRestart();
        }
    }

    public void refreshDownloadState() {
        // The receiver may call this when the view or the activity is gone, and then nothing
        // happens.
        if (view == null || getActivity() == null) {
            return;
        }
        DictionarySettings settings = DictionarySettings.getInstance(getActivity());
        boolean done = settings.isDownloaded(settings.getCurrentDictionaryId());
        boolean running = DownloadService.isRunning();
        ((TextView) view.findViewById(R.id.download_state)).setText(done ? R.string.download_state_done
                : running ? R.string.download_state_running : R.string.download_state_none);
        // Downloaded shows "done" and running shows "running", both with the button disabled;
        // otherwise it shows "none" with the button enabled, so a second download cannot be
        // started from here.
        view.findViewById(R.id.button_download).setEnabled(!done && !running);
    }
}
