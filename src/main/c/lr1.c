/* lr1: the native MP3 encoder of com.welretix.digitalrecorder.Recorder, over LAME.
 * One encoder at a time: ini2 opens it, enc2 takes one 16-bit sample at a time
 * (interleaved left/right when stereo), des2 flushes and closes it. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <lame/lame.h>

#define SAMPLES 4608

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static lame_global_flags *gf;
static FILE *out;
static int channels;
static short pcm[SAMPLES];
static int count;
static unsigned char mp3[SAMPLES * 5 / 4 + 7200];

static int encode(void)
{
    int n = channels == 2
            ? lame_encode_buffer_interleaved(gf, pcm, count / 2, mp3, sizeof mp3)
            : lame_encode_buffer(gf, pcm, pcm, count, mp3, sizeof mp3);
    count = 0;
    return n > 0 ? (int) fwrite(mp3, 1, n, out) : n;
}

static void release(void)
{
    lame_close(gf);
    fclose(out);
    gf = NULL;
    out = NULL;
}

/* vbr: the name Recorder gives it; here it is LAME's quality (0 best .. 9 fastest, the app passes 2),
 * and the stream is constant bit rate at bit_rate kbps, as the Bit rate setting says. */
JNIEXPORT jint JNICALL Java_com_welretix_digitalrecorder_Recorder_ini2(JNIEnv *env, jobject self,
        jint num_channels, jint sample_rate, jint bit_rate, jint mode, jint vbr, jstring filename)
{
    const char *name;
    int res = 0;

    pthread_mutex_lock(&lock);
    if (gf != NULL)
        release();
    name = (*env)->GetStringUTFChars(env, filename, NULL);
    out = fopen(name, "w+b");
    (*env)->ReleaseStringUTFChars(env, filename, name);
    if (out == NULL) {
        res = -1;
    } else {
        gf = lame_init();
        channels = num_channels;
        count = 0;
        lame_set_num_channels(gf, num_channels);
        lame_set_in_samplerate(gf, sample_rate);
        lame_set_out_samplerate(gf, sample_rate);
        lame_set_brate(gf, bit_rate);
        lame_set_mode(gf, (MPEG_mode) mode);
        lame_set_quality(gf, vbr);
        if (lame_init_params(gf) < 0) {
            release();
            res = -2;
        }
    }
    pthread_mutex_unlock(&lock);
    return res;
}

JNIEXPORT jint JNICALL Java_com_welretix_digitalrecorder_Recorder_enc2(JNIEnv *env, jobject self, jshort sample)
{
    int n = 0;

    pthread_mutex_lock(&lock);
    if (gf != NULL) {
        pcm[count++] = sample;
        if (count == SAMPLES)
            n = encode();
    }
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT void JNICALL Java_com_welretix_digitalrecorder_Recorder_des2(JNIEnv *env, jobject self)
{
    int n;

    pthread_mutex_lock(&lock);
    if (gf != NULL) {
        encode();
        n = lame_encode_flush(gf, mp3, sizeof mp3);
        if (n > 0)
            fwrite(mp3, 1, n, out);
        lame_mp3_tags_fid(gf, out);
        release();
    }
    pthread_mutex_unlock(&lock);
}
