/*
 * Shows recording state and refreshes it from three sources: the button, the app's update and
 * refresh broadcasts, and the recording service once bound. Every refresh goes through update,
 * which cancels the pending tick and, while recording, shows elapsed time and input level and
 * schedules the next tick 200 ms later. The binding is made only when level display is enabled,
 * and the receiver, the binding and the tick are all undone in onPause.
 */
package com.welretix.digitalrecorder.Fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welretix.digitalrecorder.App;
import com.welretix.digitalrecorder.R;
import com.welretix.digitalrecorder.RecordingService;

import java.io.File;

import unnamed.Preferences;

/**
 * The recorder page: starts and stops a recording and shows its format, time and level
 */
public class RecorderFragment extends Fragment {

    private View root;
    private Button recordButton;
    private TextView formatText;
    private TextView timeText;
    private ProgressBar levelBar;
    /**
     * Null until the bound service connects and after onPause; update hides the level bar while it
     * is null.
     */
    private RecordingService service;
    private boolean bound;
    private final Handler handler = new Handler();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another type leaves service null, so only the elapsed time is shown.
            if (binder instanceof RecordingService.RecordingBinder) {
                service = ((RecordingService.RecordingBinder) binder).getService();
            }
            update();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_recorder, container, false);
        recordButton = (Button) root.findViewById(R.id.recorder_button);
        formatText = (TextView) root.findViewById(R.id.recorder_format);
        timeText = (TextView) root.findViewById(R.id.recorder_time);
        levelBar = (ProgressBar) root.findViewById(R.id.recorder_level);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // update runs at once after the toggle, so the label follows
                // App.isServiceRunning() without waiting for a broadcast.
                App.toggleService();
                update();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.updateAction);
        filter.addAction(App.refreshAction);
        getActivity().registerReceiver(stateReceiver, filter);
        if (Preferences.isAmplitudeEnabled()) {
            // flags 0: connects whenever the service runs, never starts it
            bound = getActivity().bindService(new Intent(getActivity(), RecordingService.class), connection, 0);
        }
        update();
    }

    @Override
    public void onPause() {
        // Undoes each registration and binding made in onResume, keeping the two paired.
        handler.removeCallbacks(tick);
        getActivity().unregisterReceiver(stateReceiver);
        if (bound) {
            getActivity().unbindService(connection);
            bound = false;
        }
        service = null;
        super.onPause();
    }

    private void update() {
        // Removing the tick first keeps at most one loop running, however many callers reach
        // update.
        handler.removeCallbacks(tick);
        boolean recording = App.isServiceRunning();
        recordButton.setText(recording ? R.string.stop : R.string.ui_record);
        formatText.setText(App.getFileExtension());
        timeText.setVisibility(recording ? View.VISIBLE : View.INVISIBLE);
        levelBar.setVisibility(recording && service != null ? View.VISIBLE : View.INVISIBLE);
        // The screen stays on only while recording and the keep-screen-on preference is set.
        root.setKeepScreenOn(recording && Preferences.isKeepScreenOn());
        if (!recording) {
            return;
        }
        // Elapsed time is now minus the start, in whole seconds: a start of 60000 and a now of
        // 125500 give 65.
        timeText.setText(App.formatDuration((int) ((System.currentTimeMillis() - startedAt()) / 1000)));
        if (service != null) {
            double amplitude = service.getAmplitude();
            if (Preferences.getFormat() == 14 || Preferences.getFormat() == 15) {
                // these recorders report the mean square of the samples
                amplitude = Math.sqrt(amplitude);
            }
            // The level is truncated to an int before it goes to the bar.
            levelBar.setProgress((int) amplitude);
        }
        handler.postDelayed(tick, 200);
    }

    /**
     * The recording's start, the time stamp that App.createFileName() puts in token 2
     */
    private static long startedAt() {
        try {
            // Splits the file name of App.lastFilename on underscores and parses the third piece
            // as milliseconds; any failure, such as fewer than three pieces or a piece that isn't
            // a number, returns the current time so the elapsed time reads zero.
            return Long.parseLong(new File(App.lastFilename).getName().split("_")[2]);
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }
}
