/*
 * Plays the audio file whose path comes in the intent and keeps a seek bar and a position label in
 * step with it. play and pause switch the button label and set App.playingPath, which holds this
 * file's path while it plays and is empty otherwise. A Handler loop redraws the position every
 * half second while playing and stops itself once playback stops. Locking or unlocking can rename
 * the file, and path is then rewritten, so later lookups, shares and deletes use the new name.
 */
package com.welretix.digitalrecorder.Activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welretix.digitalrecorder.App;
import com.welretix.digitalrecorder.R;

import java.io.File;

import unnamed.RecordingDatabase;
import unnamed.RecordingInfo;

/**
 * Plays one recording, and shares, deletes, locks or unlocks it
 */
public class AudioPlayer extends AppCompatActivity {

    private MediaPlayer mediaPlayer;
    private String path;
    private Button playButton;
    private Button lockButton;
    private SeekBar seekBar;
    private TextView positionText;
    private final Handler handler = new Handler();

    /**
     * Redraws once per run and reposts itself only while the player is playing, so a pause or
     * completion ends the loop until play() posts it again.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            showPosition();
            if (mediaPlayer.isPlaying()) {
                handler.postDelayed(this, 500);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        // The extra is keyed by a string resource, so the sender must use the same resource as its
        // key.
        path = getIntent().getStringExtra(getString(R.string.PREF_PATH));
        playButton = (Button) findViewById(R.id.player_play);
        lockButton = (Button) findViewById(R.id.player_lock);
        seekBar = (SeekBar) findViewById(R.id.player_seek);
        positionText = (TextView) findViewById(R.id.player_position);
        ((TextView) findViewById(R.id.player_name)).setText(new File(path).getName());

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_in_file, Toast.LENGTH_SHORT).show();
            // If the file can't be opened or prepared, the screen closes; the return skips the
            // setup below, which would use an unprepared player.
            finish();
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                pause();
            }
        });
        // The bar's range is the duration in milliseconds, so its progress and the seekTo
        // positions share one unit.
        seekBar.setMax(mediaPlayer.getDuration());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                // setProgress in showPosition also calls this listener, with fromUser false;
                // seeking only on user moves keeps those redraws from seeking the player.
                if (fromUser) {
                    mediaPlayer.seekTo(position);
                    showPosition();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        });
        findViewById(R.id.player_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.shareFile(path, AudioPlayer.this);
            }
        });
        findViewById(R.id.player_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.confirmDelete(AudioPlayer.this, new File(path).getName());
            }
        });
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordingInfo info = findInfo();
                // toggleLock gives the file's new name, or an empty string when nothing was
                // renamed; a new name is joined to the old folder.
                String name = App.toggleLock(info.id);
                if (!name.equals("")) {
                    path = new File(new File(path).getParent(), name).getPath();
                    // The shared playing path follows the rename only while this file plays, since
                    // pause leaves it empty.
                    if (mediaPlayer.isPlaying()) {
                        App.playingPath = path;
                    }
                }
                showLock();
            }
        });
        showLock();
        play();
    }

    private void play() {
        mediaPlayer.start();
        App.playingPath = path;
        playButton.setText(R.string.ui_pause);
        // Posted without delay so the position shows at once; the runnable then keeps itself
        // going.
        handler.post(progress);
    }

    private void pause() {
        // Only a playing player is paused, while the label and path reset also run when completion
        // calls this after playback has stopped.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        App.playingPath = "";
        playButton.setText(R.string.ui_play);
        showPosition();
    }

    private void showPosition() {
        int position = mediaPlayer.getCurrentPosition();
        seekBar.setProgress(position);
        // Milliseconds are cut to whole seconds before formatting: 75900 ms gives 75.
        positionText.setText(App.formatDuration(position / 1000) + " / "
                + App.formatDuration(mediaPlayer.getDuration() / 1000));
    }

    private RecordingInfo findInfo() {
        // Opens and closes a database for each lookup; the result is null when no row matches the
        // current file name, and showLock then disables the button.
        RecordingDatabase db = new RecordingDatabase(this);
        RecordingInfo info = db.findByFilename(new File(path).getName());
        db.close();
        return info;
    }

    private void showLock() {
        RecordingInfo info = findInfo();
        lockButton.setEnabled(info != null);
        lockButton.setText(info != null && info.locked ? R.string.ui_unlock : R.string.ui_lock);
    }

    @Override
    public void onDestroy() {
        // The pending redraw is removed before release, because it reads the player.
        handler.removeCallbacks(progress);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        App.playingPath = "";
        super.onDestroy();
    }
}
