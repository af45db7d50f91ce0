/*
 * Runs one recording as an Android service. onStartCommand builds the output path in
 * App.lastFilename and launches StartTask. StartTask's background method picks a MediaRecorder,
 * the native-encoder Recorder fed by its own thread, or an AudioRecorder, according to the format
 * preference. On success, onPostExecute sets App.isRecording and puts the service in the
 * foreground with a notification whose stop action broadcasts App.stopAction; the registered
 * receiver answers that broadcast by stopping the service. onDestroy stops the recorder chosen by
 * the format, offers the file to Google Drive and Dropbox when they are enabled, and clears the
 * recording state. getDuration, getAmplitude and onDestroy read the format preference again
 * instead of remembering it, so they assume it has not changed since the start.
 */
package com.welretix.digitalrecorder;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.welretix.digitalrecorder.Activities.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import unnamed.AudioRecorder;
import unnamed.ErrorLogger;
import unnamed.DropboxTokenStore;
import unnamed.DropboxUploadTask;
import unnamed.Preferences;

public class RecordingService extends Service {

    @SuppressWarnings("FieldCanBeLocal")
    private final int notificationId = 8523;
    public AudioRecorder wavRecorder;
    public Recorder recorder;

    /**
     * Returned from onBind; bound clients call getService on it to reach this instance directly.
     */
    private final IBinder binder = new RecordingBinder();
    private MediaRecorder mediaRecorder;
    String tag = "RecordingService";
    private long startTime;
    /**
     * Registered in onCreate and unregistered in onDestroy. Any App.stopAction broadcast,
     * including the notification's stop button, stops the service, and onDestroy then finishes the
     * recording.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };


    /**
     * Starts the chosen recorder off the main thread and yields a Boolean. onPostExecute runs on
     * the main thread and either stops the service or moves it to the foreground.
     */
    final class StartTask extends AsyncTask {

        private Boolean startRecording() {
            // Codes 1, 2, 3, 4 and 6 use MediaRecorder, 15 uses the native Recorder and 14 uses
            // AudioRecorder. A failing branch cleans up what it created and returns false.
            switch(Preferences.getFormat()) {
                case 6:
                case 1:
                case 2:
                case 3:
                case 4:
                    // MediaRecorder may only be started after a successful prepare, which
                    // startMediaRecorder performs; on a false return the partly configured
                    // recorder is released here.
                    if (!startMediaRecorder()) {
                        releaseMediaRecorder();
                        return false;
                    }
                    App.debugLog();
                    // Both catch arms release the recorder, so a failed start leaves mediaRecorder
                    // null before false is returned.
                    try {
                        mediaRecorder.start();
                    } catch (IllegalStateException e) {
                        showToast("Start Failed; p1 ; "+e.getMessage());
                        e.printStackTrace();
                        releaseMediaRecorder();
                        return false;
                    } catch (Exception e) {
                        showToast("Start Failed; p1 ; "+e.getMessage());
                        e.printStackTrace();
                        releaseMediaRecorder();
                        return false;
                    }
                    return true;
                case 15:
                    // Stays false unless the buffer size is valid, ini2 returns 0 and the read
                    // thread is started; every path that leaves it false ends in the error toast
                    // and a false return.
                    boolean rec = false;
                    recorder = new Recorder(RecordingService.this);
                    try {

                        // A final local copy, so the anonymous Runnable below can capture it.
                        final Recorder r = recorder;
                        String filename = App.lastFilename;
                        final int RECORDING_RATE;
                        int channels;
                        int encoder ;
                        int format;
                        int mode;

                            "filename= ".concat(String.valueOf(filename));
                            App.debugLog();
                        // When the native library failed to load, no setup is done and rec stays
                        // false.
                        if (Recorder.libraryLoaded) {
                            r.startTime = System.currentTimeMillis();
                            RECORDING_RATE = Preferences.getSampleRate();
                            int out_bit_rate = Preferences.getBitrate();
                            // The same preference sets the channel count, the ini2 mode and the
                            // AudioRecord channel mask; any value other than exactly "Stereo"
                            // gives mono, 1 channel and mode 3.
                            if (Preferences.getStereo().equals("Stereo")) {
                                channels = 2;
                            } else {
                                channels = 1;
                            }
                            mode = Preferences.getStereo().equals("Stereo") ? 0 : 3;
                            encoder = AudioFormat.ENCODING_PCM_16BIT;
                            if (Preferences.getStereo().equals("Stereo")) {
                                format = AudioFormat.CHANNEL_IN_STEREO;
                            } else {
                                format = AudioFormat.CHANNEL_IN_MONO;
                            }
                            // AudioRecord reports an unsupported rate, mask and encoding
                            // combination with a negative error code, so only a positive size
                            // continues.
                            int minInternalBufferSize = AudioRecord.getMinBufferSize(RECORDING_RATE, format, encoder);
                             "bufferSize= ".concat(String.valueOf(minInternalBufferSize));
                            App.debugLog();
                            if (minInternalBufferSize > 0) {
                                App.debugLog();
                                // The array holds as many shorts as getMinBufferSize reported
                                // bytes, so with a 4096-byte minimum each read asks for 4096
                                // samples (8192 bytes), twice the internal buffer size passed to
                                // the AudioRecord.
                                r.buffer = new short[minInternalBufferSize];
                                App.debugLog();
                                r.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDING_RATE,
                                        format, encoder, minInternalBufferSize);

                                int res = -1;
                                r.filename = filename;
                                App.debugLog();
                                // The literal 2 goes into the vbr parameter, and only a return of
                                // 0 counts as success.
                                res = r.ini2(
                                        channels,
                                        RECORDING_RATE,
                                        out_bit_rate,
                                        mode,
                                        2,
                                        r.filename);
                                "res= ".concat(String.valueOf(res));
                                App.debugLog();
                                if (res == 0) {
                                    new StringBuilder("recording: ").append(channels)
                                            .append(" channels, ").append(RECORDING_RATE)
                                            .append(" sample_rate, ").append(out_bit_rate)
                                            .append(" bit_rate, ").append(mode).append(" mode");
                                    App.debugLog();
                                    // The flag is set before recording starts and before the
                                    // thread exists, so the loop's first check passes.
                                    r.recording = true;
                                    r.audioRecord.startRecording();

                                    // reads PCM samples, feeds them to the encoder and tracks the mean square amplitude
                                    Thread encodeThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Each pass blocks on read. Unless paused, it feeds
                                            // every sample to enc2 in order and sums the squares;
                                            // while paused, samples are still read but dropped.
                                            // Each square is computed as an int and fits, because
                                            // 32768 squared is 1073741824. Example: samples 100
                                            // and 300 give a sum of 100000 and an amplitude of
                                            // 50000. A read that returns zero or a negative error
                                            // leaves the previous amplitude.
                                            while (r.recording) {
                                                double sum = 0;
                                                int samples = r.audioRecord.read(r.buffer, 0, r.buffer.length);
                                                if (!r.paused) {
                                                    for (int i = 0; i < samples; i++) {
                                                        r.enc2(r.buffer[i]);
                                                        sum += (r.buffer[i] * r.buffer[i]);
                                                    }
                                                    if (samples > 0) {
                                                        Recorder.amplitude = sum / samples;
                                                    }
                                                }
                                            }
                                        }
                                    });
                                    encodeThread.start();

                                    r.getClass().getSimpleName();
                                    // Assigned only after the thread starts; until then
                                    // getFileSize returns 0.
                                    r.file = new File(r.filename);
                                    rec = true;
                                }
                            }


                        }
                        else
                        {
                            r.getClass().getSimpleName();
                        }
                        }
                        catch(Exception e)
                        {
                        e.printStackTrace();
                        }
                        if (!rec) {
                        showToast("MP3 Error; s21");
                        return false;
                        }
                        return true;
                case 14:
                    // A start that throws leaves res at 0, so it is reported in the same way as a
                    // start that returns 0.
                    wavRecorder = new AudioRecorder();
                    int res = 0;
                    try {
                        res = wavRecorder.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (res == 0) {
                        showToast("WAV ERROR; s22");
                        return false;
                    }
                    return true;

                default:
                    return true;
            }
        }
        @Override
        protected final Object doInBackground(Object[] p1) {
            return startRecording();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // startRecording always returns a Boolean, so this cast cannot fail.
            boolean success = (Boolean)result;

            if (!success) {
                // App.isRecording is still false here, so onDestroy only unregisters the receiver
                // and returns.
                stopSelf();
            } else {
                // onStartCommand ignores further start requests while this flag is true.
                App.isRecording = true;
                // Service-level start time; it is separate from the Recorder's own startTime.
                startTime = System.currentTimeMillis();
                final RecordingService recordingService = RecordingService.this;
                App.debugLog();
                String s = getString(R.string.recording);

                NotificationCompat.Builder RecordingNotification = new NotificationCompat.Builder(recordingService, "notification");
                // Tapping the notification opens MainActivity.
                PendingIntent pendingIntent = PendingIntent.getActivity(recordingService, 0, new Intent(recordingService, MainActivity.class), 0);
                RecordingNotification.setContentIntent(pendingIntent);
                RecordingNotification.setSmallIcon(R.drawable.ic_mic_white_24dp);
                RecordingNotification.setWhen(System.currentTimeMillis());
                RecordingNotification.setAutoCancel(false);
                RecordingNotification.setOngoing(true);
                RecordingNotification.setContentText(recordingService.getString(R.string.app_name));
                RecordingNotification.setContentTitle(recordingService.getString(R.string.recording));
                RecordingNotification.setLargeIcon(BitmapFactory.decodeResource(recordingService.getResources(), R.drawable.ic_mic_red));
                // The stop button broadcasts App.stopAction, which stopReceiver turns into
                // stopSelf.
                PendingIntent stop = PendingIntent.getBroadcast(recordingService, 0, new Intent(App.stopAction), 0);
                RecordingNotification.addAction(R.drawable.ic_delete_black_24dp, recordingService.getString(R.string.stop), stop);
                // The notification is ongoing and not auto-cancelled, so it remains until
                // stopForeground in onDestroy.
                recordingService.startForeground(8523, RecordingNotification.build());

                App.updateWidget();
            }
        }
    }
    /**
     * Configures MediaRecorder in its required order: source, output format, encoder, output file,
     * then prepare. Returns false at the first failing step. Only prepare failures release the
     * recorder here; for the other steps the caller releases it after the false return.
     */
    private boolean startMediaRecorder(){

        try {mediaRecorder = new MediaRecorder();
    } catch (Exception e) {
            e.printStackTrace();
            showToast("MediaRecorder constructor; "+e.getMessage());
            return false;
        }
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        } catch (IllegalStateException e) {
            showToast("setAudioSource; "+e.getMessage());
            return false;
        }
        mediaRecorder.setOutputFormat(Preferences.getFormat());
        try {
            mediaRecorder.setAudioEncoder(Preferences.getEncoder());
        } catch (Exception e) {
            e.printStackTrace();
            showToast("setAudioEncoder; "+e.getMessage());
            return false;
        }

        mediaRecorder.setOutputFile(App.lastFilename);
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            showToast("IllegalStateException preparing MediaRecorder; "+e.getMessage());
            new StringBuilder("IllegalStateException preparing MediaRecorder: ").append(e.getMessage());
            App.debugLog();

            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            new StringBuilder("IOException preparing MediaRecorder: ").append(e.getMessage());
            App.debugLog();
            showToast("IOException preparing MediaRecorder; "+e.getMessage());
            releaseMediaRecorder();
            return false;
        }
        // Reached only after a successful prepare.
        App.updateState();
        return true;
    }

    /**
     * reset then release frees the native recorder, and setting the field to null makes a second
     * call a no-op.
     */
    private void releaseMediaRecorder(){
        App.debugLog();
        if (this.mediaRecorder != null) {
            // clear recorded data from the media recorder object
            this.mediaRecorder.reset();
            // release the media recorder object
            this.mediaRecorder.release();
            this.mediaRecorder = null;
            return;
        }
        App.debugLog();
    }
    public RecordingService() {
        this.startTime = 0;
    }

    /**
     * Returns a size rather than a time: the native recorder's file length in bytes for 15,
     * AudioRecorder.getFileSize() for 14, and 0 for the MediaRecorder formats and any other code.
     */
    public final long getDuration() {
        switch (Preferences.getFormat()) {
            case 6 :
            case 1 :
            case 2 :
            case 4 :
            case 3 :
                return 0;
            case 15 :
                return this.recorder.getFileSize();
            case 14 :
                return AudioRecorder.getFileSize();

        }
        return 0;
    }

    /**
     * The scales differ by format. MediaRecorder gives the peak absolute sample since its previous
     * call (at most 32767), while the native recorder gives a mean square that can approach
     * 1073741824. Paused recorders report 0.0, and any exception, such as a recorder not created
     * yet, also yields 0.0.
     */
    public final double getAmplitude() {
        try {
            switch (Preferences.getFormat()) {
                case 6:
                case 1:
                case 2:
                case 4:
                case 3:
                    return this.mediaRecorder.getMaxAmplitude();
                case 15:
                    return this.recorder.paused ? 0.0 : Recorder.amplitude;
                case 14:
                    return this.wavRecorder.paused ? 0.0 : AudioRecorder.lastAmplitude;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            new StringBuilder("Error").append(ex.getMessage());
            App.debugLog();
            return 0.0;
        }
        return 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(stopReceiver, new IntentFilter(App.stopAction));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        App.debugLog();
        if (App.isRecording) {
            return 1;
        }

        App.analytics.sendEvent("Service", "Recording Starting");
        // The path is the save directory preference joined to a generated name, and every recorder
        // and both uploads read it from here.
        App.lastFilename = Preferences.getSavePath() + App.createFileName();

            "filename: ".concat(App.lastFilename);
            App.debugLog();
            App.updateState();

        // Returns before recording has begun; App.isRecording becomes true only in onPostExecute.
        new StartTask().execute(new Void[0]);



        return 1;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stopReceiver);
        App.debugLog();
        if (!App.isRecording) {
            // not recording
            return;
        }

        long durationMillis = System.currentTimeMillis() ;
        switch (Preferences.getFormat()) {

            case 6 :
            case 1 :
            case 2 :
            case 4 :
            case 3 :
                // stop can throw, for instance when nothing was captured, so the error is only
                // printed and the recorder is released regardless.
                try {
                    mediaRecorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                releaseMediaRecorder();
                break;
            case 15 :
                // recorder is null if format 15 was never started, and a return of 0 from stop
                // means it was not recording.
                if (recorder != null) {
                    if (recorder.stop() == 0) {
                        showToast("MP3 Error 2; stop r1");
                    }
                }
                break;
            case 14 :
                int res = wavRecorder.stop();
                // Replaces the last four characters with ".wav", so "/rec/a.mp3" becomes
                // "/rec/a.wav"; the name must end in a four-character extension such as ".mp3".
                App.lastFilename = (String)(App.lastFilename.substring(0, (App.lastFilename.length() - 4)) + ".wav");
                if (res == 0) {
                    showToast("WAV Error 2; stop r2");
                }
                break;



        }
        "App.lastFilename = ".concat(App.lastFilename);
        App.debugLog();
        // Final so that the Drive continuation can read it after this method returns.
        final File file = new File(App.lastFilename);
        if (Preferences.isGoogleDriveEnabled() ) {
            try {
                // Uploads only when the last signed-in account has been granted both Drive scopes;
                // otherwise nothing is sent.
                Set<Scope> requiredScopes = new HashSet<>(2);
                Scope f1 = Drive.SCOPE_FILE;
                requiredScopes.add(f1);
                Scope f2 = Drive.SCOPE_APPFOLDER;
                requiredScopes.add(f2);
                GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
                if (signInAccount!=null) {
                    if (signInAccount.getGrantedScopes().containsAll(requiredScopes)) {


                        // The clients are stored in App statics and replaced on every upload.
                        App.driveClient = Drive.getDriveClient(getApplicationContext(), signInAccount);

                        App.driveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);

                        // createContents, then createDriveFile fills those contents and creates
                        // the file in the preferred folder, and the listeners observe the chained
                        // task's result.
                        App.driveResourceClient.createContents()
                                .continueWithTask(new Continuation<DriveContents, Task<DriveFile>>() {

                                    @Override
                                    public final Task<DriveFile> then(@NonNull Task<DriveContents> task) {
                                        return createDriveFile(task);
                                    }

                                    private Task<DriveFile> createDriveFile(@NonNull Task<DriveContents> task) {
                                        // getResult throws if createContents failed, which fails
                                        // the chained task and triggers the failure listener.
                                        DriveContents contents = task.getResult();
                                        // copy the recording into the drive contents
                                        OutputStream outStream =
                                                contents.getOutputStream();
                                        try {
                                            FileInputStream in =
                                                    new FileInputStream(file);
                                            // Copies in 255-byte chunks. An IOException stops the
                                            // copy, and the file is still created with whatever
                                            // was written.
                                            byte[] buffer = new byte[255];
                                            int read;
                                            while ((read = in.read(buffer)) != -1) {
                                                outStream.write(buffer, 0, read);
                                            }
                                            in.close();
                                        } catch (IOException e) {
                                            "DS-".concat(tag);
                                            "IOException while appending to the output stream".concat(String.valueOf(e));
                                        }
                                        // The Drive title is the local file name.
                                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                                .setTitle(file.getName())
                                                .setMimeType("text/plain")
                                                .setStarred(true)
                                                .build();
                                        String driveId = Preferences.getDrivePath();
                                        // The stored preference string must decode to a DriveId
                                        // that can be treated as a folder.
                                        DriveId drive = DriveId.decodeFromString(driveId);

                                        "using folder".concat(String.valueOf(drive.encodeToString()));
                                        App.debugLog();
                                        return App.driveResourceClient.createFile(drive.asDriveFolder(), changeSet, contents);
                                    }

                                }).addOnSuccessListener(new OnSuccessListener() {
                            @Override
                            public final void onSuccess(Object o) {
                                App.debugLog();
                                Bundle bundle = new Bundle();
                                bundle.putString("EventName", "Google Drive Upload");
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public final void onFailure(@NonNull Exception e) {
                                "DS-".concat(tag);
                                Bundle bundle = new Bundle();
                                bundle.putString("EventName", "Google Drive Upload Failed");
                            }
                        });

                    } else {

                        "DS-".concat(tag);
                    }
                }
                else {
                    "DS-".concat(tag);
                }
            } catch (Exception ex) {
                // Any exception during Drive setup is logged and does not stop the Dropbox upload
                // or the cleanup steps.
                ErrorLogger.log(ex.getMessage());
                ex.printStackTrace();
            }
        }

        if (Preferences.isDropboxLinked()) {
            App.debugLog();
                    // The token store is initialised from the saved token before a client is
                    // requested.
                    DropboxTokenStore.init(Preferences.getDropboxToken());

            if (DropboxTokenStore.getClient() != null) {
                    DropboxUploadTask dropboxUploadTask = new DropboxUploadTask(this, DropboxTokenStore.getClient(), new DropboxUploadTask.UploadCallback() {
                        @Override
                        public final void onSuccess() {
                            "DS-".concat(tag);
                        }

                        @Override
                        public final void onFailure() {
                            "DS-".concat(tag);
                        }
                    });
                    // Runs asynchronously with this service as context, and onDestroy does not
                    // wait for it.
                    dropboxUploadTask.execute();
                } else {

                    "DS-".concat(tag);
                }
        }
        // The refresh broadcast, the widget update and the cleared flag let other components see
        // that recording ended.
        App.broadcastRefresh();
        stopForeground(true);
        App.isRecording = false;

        App.updateWidget();
        App.debugLog();
App.analytics.sendEvent("Service", "Recording Successful");

    }

    /**
     * Posts to the main looper of App.getContext(), so it can be called from StartTask's
     * background thread; any failure while posting is only printed.
     */
    final void showToast(final String msg) {
        try {
            final Context ct = App.getContext();
            Handler handler = new Handler(ct.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    Toast.makeText(ct, getString(R.string.app_name) + ": " + msg, Toast.LENGTH_LONG).show();

                }
            });
        } catch(Exception  ex)
        {ex.printStackTrace();}
    }
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Lets bound clients get the running service and call getAmplitude or getDuration directly.
     */
    public final class RecordingBinder extends Binder {
        public RecordingService getService() {
            return RecordingService.this;
        }
    }
}
