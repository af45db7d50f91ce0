/*
 * Records microphone audio into a raw file and, once stopped, rewrites it with a 44-byte header
 * under a ".wav" name. start reads the sample-rate and channel preferences, opens an AudioRecord
 * and starts a background thread. That thread copies each read buffer to App.lastFilename and
 * publishes a mean-square level in the static lastAmplitude. stop clears isRecording, joins the
 * thread, releases the recorder, then calls convertToWav and deletes the raw file. sampleRate,
 * channelCount and bufferSize are set in start and reused by convertToWav, so start must run
 * before stop.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.welretix.digitalrecorder.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class AudioRecorder {
    /**
     * Static, so it is shared by every instance; the recording thread overwrites it after each
     * non-empty read with the mean of the squared byte values of that buffer.
     */
    public static double lastAmplitude;

    public long startTime;
    /**
     * Set once when the recording thread starts, before it checks whether its output file opened,
     * so it is set even when opening failed.
     */
    public long lastUpdateTime;
    /**
     * Taken from Preferences in start and reused by convertToWav to fill the header; 0 until start
     * runs.
     */
    int sampleRate = 0;
    int channelCount = 1;

    private AudioRecord audioRecord = null;
    /**
     * Minimum size reported by AudioRecord, used both as the read chunk and as the copy chunk in
     * convertToWav; it stays 0 if getMinBufferSize throws, and start then returns 0.
     */
    private int bufferSize = 0;
    private Thread recordingThread = null;
    /**
     * Loop flag read by the recording thread; stop sets it false so the thread leaves its loop and
     * closes the file.
     */
    private boolean isRecording = false;
    /**
     * While true the thread keeps cycling but neither reads nor writes, so the paused span is
     * simply absent from the file.
     */
    public boolean paused = false;

    /**
     * Returns 1 when recording started, and 0 when no positive buffer size was obtained.
     */
    public final int start() {
        sampleRate = Preferences.getSampleRate();
        // Any preference value other than exactly "Stereo" gives mono.
        channelCount = Preferences.getStereo().equals("Stereo") ? 2 : 1;
        int channelConfig = channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;

        try {
            // AudioRecord reports unsupported settings as a negative result, which fails the check
            // below and makes start return 0.
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bufferSize > 0) {
            // Passes the same rate, channel and encoding arguments as getMinBufferSize, so the
            // buffer size fits this recorder.
            audioRecord = new AudioRecord(1, sampleRate, channelConfig, 2, bufferSize);
            audioRecord.startRecording();
            isRecording = true;

            recordingThread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    // One buffer is reused for every read, its length fixed at the bufferSize
                    // chosen in start.
                    byte[] buffer = new byte[bufferSize];

                    FileOutputStream fileOutputStream = null;
                    try {
                        // Raw bytes go to App.lastFilename, which stop later converts and deletes.
                        fileOutputStream = new FileOutputStream(App.lastFilename);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    lastUpdateTime = System.currentTimeMillis();

                    // If the file could not be opened the thread ends at once, while isRecording
                    // stays true and the recorder keeps running until stop is called.
                    if (fileOutputStream == null) {
                        return;
                    }

                    while (isRecording) {
                        if (!paused) {
                            double amplitudeSum = 0.0d;
                            // A result of zero or below writes nothing and leaves lastAmplitude
                            // unchanged.
                            int bytesRead = audioRecord.read(buffer, 0, bufferSize);

                            if (bytesRead > 0) {
                                try {
                                    fileOutputStream.write(buffer, 0, bytesRead);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Each signed byte is squared, giving 0 to 16384 per byte; e.g.
                                // bytes 3 and -4 sum to 25, and over 2 bytes lastAmplitude becomes
                                // 12.5.
                                for (int j = 0; j < bytesRead; j++) {
                                    double sampleAmplitude = buffer[j] * buffer[j];
                                    Double.isNaN(sampleAmplitude);
                                    amplitudeSum += sampleAmplitude;
                                }
                            }

                            if (bytesRead > 0) {
                                double averageAmplitude = bytesRead;
                                Double.isNaN(averageAmplitude);
                                lastAmplitude = amplitudeSum / averageAmplitude;
                            }
                        }
                    }

                    // Reached only after stop clears isRecording; closing here, before stop's join
                    // returns, means convertToWav sees the complete raw file.
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, "AudioRecorder Thread");

            recordingThread.start();
            return 1;
        }

        return 0;
    }

    /**
     * Returns 1 after stopping, converting and deleting the raw file, and 0 when nothing was
     * recording or stopping threw.
     */
    public final int stop() {
        if (audioRecord != null) {
            isRecording = false;

            try {
                audioRecord.stop();
                // The join must come before release and conversion, because the thread may still
                // be inside read or writing its final buffer.
                recordingThread.join();
                audioRecord.release();
                audioRecord = null;
                recordingThread = null;

                // Replaces the last four characters of the raw name with ".wav"; e.g. "take1.raw"
                // becomes "take1.wav".
                convertToWav(App.lastFilename, App.lastFilename.substring(0, App.lastFilename.length() - 4) + ".wav");
                new File(App.lastFilename).delete();

                return 1;
            } catch (IllegalStateException | InterruptedException e) {
                e.printStackTrace();
                return 0;
            }
        }

        return 0;
    }

    private void convertToWav(String inputPath, String outputPath) {
        // Bytes per second for 16-bit samples, e.g. 44100 Hz stereo gives 44100*16*2/8 = 176400.
        long byteRate = sampleRate * 16 * channelCount / 8;
        byte[] data = new byte[bufferSize];

        try {
            FileInputStream fileInputStream = new FileInputStream(inputPath);
            FileOutputStream fileOutputStream = new FileOutputStream(outputPath);
            // The raw length becomes the data size written into the header before any copying, so
            // the file must be complete here, which stop ensures by joining first.
            long dataSize = fileInputStream.getChannel().size();

            // Counts the 36 header bytes that follow this field plus the data, e.g. 1000 data
            // bytes give 1036.
            long dataLength = dataSize + 36;
            int channels = channelCount;
            byte[] header = new byte[44];

            header[0] = 82;
            header[1] = 73;
            header[2] = 70;
            header[3] = 70;
            // Multi-byte fields are written little-endian, lowest byte first, keeping only the low
            // 32 bits.
            header[4] = (byte) (dataLength & 255);
            header[5] = (byte) ((dataLength >> 8) & 255);
            header[6] = (byte) ((dataLength >> 16) & 255);
            header[7] = (byte) ((dataLength >> 24) & 255);
            header[8] = 87;
            header[9] = 65;
            header[10] = 86;
            header[11] = 69;
            header[12] = 102;
            header[13] = 109;
            header[14] = 116;
            header[15] = 32;
            header[16] = 16;
            header[17] = 0;
            header[18] = 0;
            header[19] = 0;
            header[20] = 1;
            header[21] = 0;
            header[22] = (byte) channels;
            header[23] = 0;
            header[24] = (byte) (sampleRate & 255);
            header[25] = (byte) ((sampleRate >> 8) & 255);
            header[26] = (byte) ((sampleRate >> 16) & 255);
            header[27] = (byte) ((sampleRate >> 24) & 255);
            header[28] = (byte) (byteRate & 255);
            header[29] = (byte) ((byteRate >> 8) & 255);
            header[30] = (byte) ((byteRate >> 16) & 255);
            header[31] = (byte) ((byteRate >> 24) & 255);
            // Bytes per sample frame at 2 bytes per channel, so 4 for stereo.
            header[32] = (byte) (2 * channels);
            header[33] = 0;
            header[34] = 16;
            header[35] = 0;
            header[36] = 100;
            header[37] = 97;
            header[38] = 116;
            header[39] = 97;
            header[40] = (byte) (dataSize & 255);
            header[41] = (byte) ((dataSize >> 8) & 255);
            header[42] = (byte) ((dataSize >> 16) & 255);
            header[43] = (byte) ((dataSize >> 24) & 255);

            // The header goes first, then the raw bytes are appended unchanged in bufferSize
            // chunks.
            fileOutputStream.write(header, 0, 44);

            int read;
            while ((read = fileInputStream.read(data)) != -1) {
                fileOutputStream.write(data, 0, read);
            }

            fileInputStream.close();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the size of whatever file App.lastFilename names right now; File.length gives 0 when
     * it does not exist.
     */
    public static long getFileSize() {
        return new File(App.lastFilename).length();
    }
}
