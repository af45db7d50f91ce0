/*
 * Holds the state of one native-encoded recording: an AudioRecord source, a PCM sample buffer, the
 * output file and the flags that an encoding loop polls. The static block tries to load the native
 * library once and sets libraryLoaded, which RecordingService checks before calling ini2, enc2 or
 * des2. stop ends a session by clearing the recording flag, stopping and releasing the
 * AudioRecord, then calling des2.
 */
package com.welretix.digitalrecorder;

import android.content.Context;
import android.media.AudioRecord;

import java.io.File;

@SuppressWarnings("ALL")
public class Recorder {
    /**
     * Mean square of the most recent non-empty buffer read; it is static, so every instance shares
     * one value.
     */
    static double amplitude;
    static boolean libraryLoaded = false;

    AudioRecord audioRecord;
    public boolean paused = false;
    String filename;      // full filename
    public  File file;      // the file we'll output to

    /**
     * The encoding loop checks this on each pass, and clearing it in stop ends that loop.
     */
    boolean recording = false;
    short[] buffer;
    private Context context;
    public long startTime;  // when the recording started
    public long size ;
    private long counter = 0;

    /**
     * Returns the output file's current length in bytes, or 0 before a file has been assigned.
     */
    public final long getFileSize() {
        if (file != null) {
            return file.length();
        }
        else return 0;
    }

    // load the native encoder library
    static {
        try {
            System.loadLibrary("lr1");
            System.out.println("Loaded lr1");
            libraryLoaded = true;
        }
        catch (UnsatisfiedLinkError UE) {
            System.out.println("Couldn't load lr1");
            System.out.println(UE.getMessage());
        }
    }

    // these methods are all implemented in native code:

    native int ini2 (int  num_channels,
                     int sample_rate,
                     int bit_rate,
                     int mode,
                     int vbr,
                     String filename);

    final native int enc2( short sample);

    // releases the encoder
    private native void des2();


 public Recorder(Context context) {
        super();
     this.context = context;
    }

    /**
     * Returns 1 when an active session was torn down and 0 when nothing was recording. The flag is
     * cleared first so that the encode loop exits at its next check. An IllegalStateException from
     * stop, or any exception from release, is printed and teardown continues on to des2.
     */
    public final int stop () {
        if (recording) {
            recording = false;
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            try {
                audioRecord.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            audioRecord = null;

            des2();
            getClass().getSimpleName();
            return 1;
        } else {
            return 0;
        }
    }
}
