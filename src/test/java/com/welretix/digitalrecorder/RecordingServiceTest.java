/*
 * Drives RecordingService under Robolectric the way Android would: a widget tap or the main
 * screen's button starts it, a second tap or the notification's action ends it, and the tests then
 * check the file named by App.lastFilename. setUp swaps the microphone for Mic, which hands out a
 * known sample sequence at the real sample rate. It also sends provider-wide widget updates to the
 * one widget created here, so the widget's icon can be read back. The widget, mic and service
 * fields are shared by setUp, the helpers and the assertions, and each test calls settings before
 * record or begin, and then stops the service.
 */
package com.welretix.digitalrecorder;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.welretix.digitalrecorder.Activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import unnamed.RecordingAdapter;

import static com.welretix.digitalrecorder.Fragments.SwipeRefreshListFragmentFragmentTest.loaded;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// MP3 tests stay in this class: lr1 loads into one sandbox's class loader only
@RunWith(RobolectricTestRunner.class)
public class RecordingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    /**
     * Controller of the running service; begin sets it and stop or a test destroys it.
     */
    private ServiceController<RecordingService> service;
    private int widget;
    /**
     * The Mic of the AudioRecord in use; setUp's provider replaces it when the service builds a
     * new AudioRecord, so after a recording it holds that recording's sample count.
     */
    private Mic mic;

    // the microphone: a read waits for the samples as they come; stop() ends it with those that came
    static final class Mic implements ShadowAudioRecord.AudioRecordSource {
        final AudioRecord record;
        /**
         * Index of the next sample to hand out; it carries across reads so samples continue where
         * the last read stopped, and after a recording it equals the number of shorts delivered.
         */
        int next;

        Mic(AudioRecord record) {
            this.record = record;
        }

        /**
         * Interleaved samples: frame i / channels gives 3 per frame, and channel i % channels adds
         * 1000. In stereo, i = 5 is frame 2, channel 1, so 6 + 1000 = 1006.
         */
        static short sample(int i, int channels) {
            return (short) (i / channels * 3 + i % channels * 1000);
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // Waits in 2 ms steps until as many shorts as real time allows have come, or recording
            // stops. At 22050 Hz stereo, 10 ms gives 10 * 22050 / 1000 * 2 = 440 shorts. It
            // returns fewer than size only when recording ended first, or the thread was
            // interrupted.
            int channels = record.getChannelCount();
            long start = System.currentTimeMillis();
            int n = 0;
            while (n < size && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    break;
                }
                // Counted from the read's own start, so a read never returns samples from before
                // it was called; min caps it at the caller's buffer.
                n = (int) Math.min(size, (System.currentTimeMillis() - start) * record.getSampleRate() / 1000 * channels);
            }
            for (int i = 0; i < n; i++) {
                data[offset + i] = sample(next++, channels);
            }
            return n;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // An odd byte size drops its last byte: a size of 7 reads 3 shorts and returns 6 bytes
            // in little-endian order.
            short[] s = new short[size / 2];
            int n = readInShortArray(s, 0, s.length, blocking);
            ByteBuffer.wrap(data, offset, 2 * n).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s, 0, n);
            return 2 * n;
        }
    }

    @Before
    public void setUp() throws Exception {
        App.isRecording = false;
        // The widget the widget's button, tapWidget and the icon checks work on.
        widget = shadowOf(widgets).createWidget(Widget.class, R.layout.widget);
        // Android's AppWidgetService: an update for the provider reaches its widget
        ReflectionHelpers.setField(widgets, "mService", Proxy.newProxyInstance(AppWidgetManager.class.getClassLoader(),
                new Class[]{Class.forName("com.android.internal.appwidget.IAppWidgetService")}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("updateAppWidgetProvider")) {
                            widgets.updateAppWidget(widget, (RemoteViews) args[1]);
                        }
                        return null;
                    }
                }));
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                // The same Mic is kept while the service reads from the same AudioRecord, so next
                // keeps counting over all its reads.
                if (mic == null || mic.record != record) {
                    mic = new Mic(record);
                }
                return mic;
            }
        });
    }

    @After
    public void tearDown() {
        // Clears the Mic source so no later test reads from this test's provider.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Storage "0" and encoder "1" are fixed. The tests below use format "14" for .wav, "15" for
     * .mp3 and "1" for .3gp files. commit writes synchronously, so the service sees the values
     * when it starts.
     */
    private void settings(String format, String rate, String stereo, String bitrate) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.PREF_STORAGE), "0")
                .putString(app.getString(R.string.PREF_FORMAT), format)
                .putString(app.getString(R.string.PREF_ENCODER), "1")
                .putString(app.getString(R.string.PREF_SAMPLE_RATE), rate)
                .putString(app.getString(R.string.PREF_STEREO), stereo)
                .putString(app.getString(R.string.PREF_BITRATE), bitrate).commit();
    }

    // Android's part: it runs the service that the widget asked for, and lists it as running
    private void running(boolean on) {
        // When on, the list holds one entry naming RecordingService; when off, it is empty.
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        if (on) {
            list.add(new ActivityManager.RunningServiceInfo());
            list.get(0).service = new ComponentName(app, RecordingService.class);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    private ImageView widgetButton() {
        return (ImageView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.buttonw);
    }

    // the widget's tap opens ToogleService, which toggles the recording
    private void tapWidget() {
        widgetButton().performClick();
        // The click fires the widget's intent; building ToogleService from that started intent
        // runs its toggle, which starts or stops RecordingService.
        Robolectric.buildActivity(ToogleService.class, shadowOf(app).getNextStartedActivity()).create();
    }

    private void record(int millis) throws InterruptedException {
        tapWidget();
        begin(millis);
    }

    private void begin(int millis) throws InterruptedException {
        running(true);
        // The service is built from the intent the app asked Android to start, so it sees the same
        // extras.
        service = started(Robolectric.buildService(RecordingService.class, shadowOf(app).getNextStartedService()), millis);
    }

    private static ServiceController<RecordingService> started(ServiceController<RecordingService> service, int millis)
            throws InterruptedException {
        // Flags 0 and start id 1.
        service.create().startCommand(0, 1);
        // Polls up to 250 times at 20 ms, about 5 s, while running the main looper's posted work,
        // until the service reports recording. The assert fails the test if it never does.
        for (int i = 0; i < 250 && !App.isRecording; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(App.isRecording);
        // Lets the Mic deliver millis of audio before the caller goes on; record(0) checks state
        // right after start.
        Thread.sleep(millis);
        return service;
    }

    // a WAV recording of the Mic, started and stopped as Android runs the service (the uploads' tests use it)
    public static File recordWav() throws InterruptedException {
        // Used from outside this class, so it sets its own preferences: format "14", WAV. It
        // installs a provider that makes a fresh Mic per AudioRecord and leaves this class's mic
        // field alone.
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.PREF_STORAGE), "0")
                .putString(app.getString(R.string.PREF_FORMAT), "14").commit();
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new Mic(record);
            }
        });
        App.isRecording = false;
        // The service is started directly and destroyed without any stop request.
        started(Robolectric.buildService(RecordingService.class), 300).destroy();
        File recording = new File(App.lastFilename);
        // More than 44 bytes means a data chunk follows the 44-byte header.
        assertTrue(recording.getName().endsWith(".wav") && recording.length() > 44);
        return recording;
    }

    private void stop() {
        tapWidget();
        // The second tap must ask Android to stop RecordingService; the listing is then cleared
        // and the service destroyed, as Android would after that request.
        assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        running(false);
        service.destroy();
        assertFalse(App.isRecording);
    }

    private void wav(String stereo, int channels) throws Exception {
        settings("14", "22050", stereo, "128");
        record(800);
        stop();
        assertTrue(App.lastFilename.startsWith(app.getFilesDir() + "/") && App.lastFilename.endsWith(".wav"));
        assertFalse(new File(App.lastFilename.replace(".wav", ".tmp")).exists());
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(App.lastFilename).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // WAV header fields at their standard offsets: the chunk size is the file length minus 8,
        // format 1 is PCM, then channels and rate. The byte rate is 22050 * 2 * channels, so mono
        // gives 44100, and block align is 2 * channels at 16 bits.
        assertEquals(0x46464952, b.getInt(0));
        assertEquals(b.limit() - 8, b.getInt(4));
        assertEquals(1, b.getShort(20));
        assertEquals(channels, b.getShort(22));
        assertEquals(22050, b.getInt(24));
        assertEquals(22050 * 2 * channels, b.getInt(28));
        assertEquals(2 * channels, b.getShort(32));
        assertEquals(16, b.getShort(34));
        assertEquals(b.limit() - 44, b.getInt(40));
        // The data chunk holds every short the Mic handed out, 2 bytes each. The check after it
        // needs more than 11025 shorts, half of one second of samples at 22050 Hz.
        assertEquals(2 * mic.next, b.getInt(40));
        assertTrue(mic.next > 11025);
        // Every sample after the header must be exactly Mic.sample in order, so no sample was
        // dropped, reordered or rescaled.
        for (int i = 0; 44 + 2 * i < b.limit(); i++) {
            assertEquals(Mic.sample(i, channels), b.getShort(44 + 2 * i));
        }
    }

    @Test
    public void wavMonoHoldsTheSamples() throws Exception {
        wav("Mono", 1);
    }

    @Test
    public void wavStereoHoldsTheSamples() throws Exception {
        wav("Stereo", 2);
    }

    private void mp3(String stereo, int rate, int bitrate) throws Exception {
        settings("15", "" + rate, stereo, "" + bitrate);
        record(1000);
        stop();
        assertTrue(App.lastFilename.endsWith(".mp3"));
        byte[] f = Files.readAllBytes(new File(App.lastFilename).toPath());
        // Bitrate tables in kbps, indexed by the header's 4-bit bitrate field: mpeg1 for version
        // 3, mpeg2 for the others.
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int p = 0;
        // Walks the file frame by frame, reading each 4-byte big-endian header.
        while (p + 4 <= f.length) {
            int h = ByteBuffer.wrap(f, p, 4).getInt();
            // Bits 19-20 are the version, the top 11 bits must all be set, and layer bits 17-18
            // must be 1.
            int version = h >> 19 & 3;
            assertEquals(0x7ff, h >>> 21);
            assertEquals(1, h >> 17 & 3);
            assertEquals(bitrate, (version == 3 ? mpeg1 : mpeg2)[h >> 12 & 15]);
            // The rate index picks 44100, 48000 or 32000. It is kept for version 3, halved for
            // version 2 and quartered otherwise, so 22050 comes from index 0 at version 2.
            assertEquals(rate, new int[]{44100, 48000, 32000}[h >> 10 & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2));
            // Channel mode bits 6-7 equal 3 exactly for mono.
            assertEquals(stereo.equals("Mono"), (h >> 6 & 3) == 3);
            // Frame length is 144 * bitrate / rate for version 3 and 72 * bitrate / rate
            // otherwise, plus the padding bit 9. At 128 kbps and 44100 Hz: 144 * 128000 / 44100 =
            // 417, plus padding. At 64 kbps and 22050 Hz: 72 * 64000 / 22050 = 208.
            p += (version == 3 ? 144 : 72) * bitrate * 1000 / rate + (h >> 9 & 1);
        }
        // The last frame must end exactly at the file's end, with no trailing bytes.
        assertEquals(f.length, p);
        assertTrue(p > 5000);
    }

    @Test
    public void mp3MonoIsMpegFramesAtTheSettings() throws Exception {
        mp3("Mono", 44100, 128);
    }

    @Test
    public void mp3StereoIsMpegFramesAtTheSettings() throws Exception {
        mp3("Stereo", 22050, 64);
    }

    @Test
    public void threeGpSetsMediaRecorderFromTheSettings() throws Exception {
        settings("1", "44100", "Mono", "128");
        record(0);
        // Reads the service's private mediaRecorder field to check the settings it was given.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(service.get(), "mediaRecorder"));
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        assertEquals(App.lastFilename, recorder.getOutputPath());
        assertTrue(App.lastFilename.startsWith(app.getFilesDir() + "/") && App.lastFilename.endsWith(".3gp"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        stop();
        // Stopping must release the recorder, not just stop it.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    @Test
    public void notificationStopEndsTheRecordingAndTheListShowsIt() throws Exception {
        settings("14", "22050", "Mono", "128");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's record button starts the service; begin then builds and starts it as
        // Android would.
        main.findViewById(R.id.recorder_button).performClick();
        begin(300);
        // Sends the first action of the service's foreground notification, the one that ends the
        // recording.
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        running(false);
        service.destroy();
        assertFalse(App.isRecording);
        // After stopping, the main activity's recordings list shows the new file as its item 1.
        assertEquals(new File(App.lastFilename).getName(), ((RecordingAdapter) loaded(main).getListAdapter()).getItem(1).fileName);
    }

    @Test
    public void widgetTogglesRecording() throws Exception {
        settings("14", "22050", "Mono", "128");
        // The icon reads ic_mic when idle and ic_mic_red while recording, checked through the
        // resource it was created from.
        assertEquals(R.drawable.ic_mic, shadowOf(widgetButton().getDrawable()).getCreatedFromResId());
        record(300);
        assertEquals(R.drawable.ic_mic_red, shadowOf(widgetButton().getDrawable()).getCreatedFromResId());
        stop();
        assertEquals(R.drawable.ic_mic, shadowOf(widgetButton().getDrawable()).getCreatedFromResId());
    }
}
