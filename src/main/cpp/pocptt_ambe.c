// libpocptt_ambe: the JNI shim of audio/Vocoder.kt. The DMR vocoder is the operator's own shared
// library, imported at run time: nLoad dlopens it and binds its two functions,
//   int ambe_encode(const short pcm[160], unsigned char frame[9])  160 samples (8 kHz) -> one AMBE frame
//   int ambe_decode(const unsigned char frame[9], short pcm[160])  and back,
// each returning 0 when it worked.
#include <jni.h>
#include <dlfcn.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef int (*enc_fn)(const short *, unsigned char *);
typedef int (*dec_fn)(const unsigned char *, short *);
// Vocoder.kt makes its loads and calls on its one vocoder thread; the lock keeps a load and a call
// into the vocoder apart all the same.
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static void *lib;
static enc_fn enc;
static dec_fn dec;
static unsigned char raw[320];  // the bytes the last call gave back
static int rawLen;

static void keep(const void *b, int n) { memcpy(raw, b, n); rawLen = n; }

JNIEXPORT jstring JNICALL Java_com_telsavio_pocptt_audio_Vocoder_nLoad(JNIEnv *e, jclass c, jstring jpath) {
    const char *p = (*e)->GetStringUTFChars(e, jpath, NULL);
    char why[1024] = "";
    // The vocoder bound before goes first: dlopen would hand it back for a new file under a name it
    // was loaded by (the import's temporary file). A failed import reloads the installed one.
    pthread_mutex_lock(&mu);
    if (lib) dlclose(lib);
    lib = NULL; enc = NULL; dec = NULL;
    void *h = dlopen(p, RTLD_NOW | RTLD_LOCAL);
    if (!h) {
        const char *err = dlerror(); size_t n = strlen(p);
        snprintf(why, sizeof why, "ไฟล์นี้ไม่ใช่ vocoder ที่โหลดได้: %s",
            strncmp(err, p, n) == 0 && err[n] == ':' ? err + n + 2 : err);
    } else if (!(enc = (enc_fn)dlsym(h, "ambe_encode")) || !(dec = (dec_fn)dlsym(h, "ambe_decode"))) {
        snprintf(why, sizeof why, "ไม่พบฟังก์ชัน ambe_encode / ambe_decode ในไฟล์นี้");
        enc = NULL; dec = NULL; dlclose(h);
    } else lib = h;
    pthread_mutex_unlock(&mu);
    (*e)->ReleaseStringUTFChars(e, jpath, p);
    return (*e)->NewStringUTF(e, why);
}

JNIEXPORT jboolean JNICALL Java_com_telsavio_pocptt_audio_Vocoder_nReady(JNIEnv *e, jclass c) {
    return lib != NULL;
}

JNIEXPORT jstring JNICALL Java_com_telsavio_pocptt_audio_Vocoder_nSymbols(JNIEnv *e, jclass c) {
    return (*e)->NewStringUTF(e, lib ? "ambe_encode / ambe_decode" : "");
}

JNIEXPORT jbyteArray JNICALL Java_com_telsavio_pocptt_audio_Vocoder_nEncode(JNIEnv *e, jclass c, jshortArray pcm) {
    short in[160]; unsigned char out[9] = {0};
    if (!lib || (*e)->GetArrayLength(e, pcm) != 160) return NULL;
    (*e)->GetShortArrayRegion(e, pcm, 0, 160, in);
    pthread_mutex_lock(&mu);
    int r = enc ? enc(in, out) : -1;
    pthread_mutex_unlock(&mu);
    keep(out, 9);
    if (r) return NULL;
    jbyteArray a = (*e)->NewByteArray(e, 9);
    (*e)->SetByteArrayRegion(e, a, 0, 9, (jbyte *)out);
    return a;
}

JNIEXPORT jshortArray JNICALL Java_com_telsavio_pocptt_audio_Vocoder_nDecode(JNIEnv *e, jclass c, jbyteArray ambe) {
    unsigned char in[9]; short out[160] = {0};
    if (!lib || (*e)->GetArrayLength(e, ambe) != 9) return NULL;
    (*e)->GetByteArrayRegion(e, ambe, 0, 9, (jbyte *)in);
    pthread_mutex_lock(&mu);
    int r = dec ? dec(in, out) : -1;
    pthread_mutex_unlock(&mu);
    keep(out, 320);
    if (r) return NULL;
    jshortArray a = (*e)->NewShortArray(e, 160);
    (*e)->SetShortArrayRegion(e, a, 0, 160, out);
    return a;
}

/** Decodes [air] (9 bytes), else a 1000 Hz tone it encodes itself, and tells what came back. */
static jstring selfTest(JNIEnv *e, jbyteArray air) {
    unsigned char f[9] = {0}; short pcm[160]; char s[1024];
    const char *from = "เฟรมที่รับล่าสุด";
    if (!lib) return (*e)->NewStringUTF(e, "ยังไม่ได้โหลด vocoder");
    if (air && (*e)->GetArrayLength(e, air) == 9) (*e)->GetByteArrayRegion(e, air, 0, 9, (jbyte *)f);
    else {
        from = "เสียง 1000 Hz ที่เข้ารหัสเอง";
        for (int i = 0; i < 160; i++) pcm[i] = (short)(8000 * sin(2 * M_PI * 1000 * i / 8000));
        if (enc(pcm, f)) return (*e)->NewStringUTF(e, "เข้ารหัสเสียงทดสอบไม่สำเร็จ");
    }
    memset(pcm, 0, sizeof pcm);
    int r = dec(f, pcm), peak = 0, zc = 0;
    keep(pcm, 320);
    for (int i = 0; i < 160; i++) {
        if (abs(pcm[i]) > peak) peak = abs(pcm[i]);
        if (i && (pcm[i - 1] < 0) != (pcm[i] < 0)) zc++;
    }
    int n = snprintf(s, sizeof s, "ฟังก์ชัน: ambe_encode / ambe_decode\nเฟรม (%s):", from);
    for (int i = 0; i < 9; i++) n += snprintf(s + n, sizeof s - n, " %02x", f[i]);
    if (r) snprintf(s + n, sizeof s - n, "\nถอดไม่สำเร็จ (ผล %d)", r);
    // 160 samples are 20 ms: each two sign changes a period, 25 Hz a change.
    else snprintf(s + n, sizeof s - n, "\nถอดได้ 160 sample · ดังสุด %d / 32767 · ความถี่ราว %d Hz", peak, zc * 25);
    return (*e)->NewStringUTF(e, s);
}

JNIEXPORT jstring JNICALL Java_com_telsavio_pocptt_audio_Vocoder_nSelfTest(JNIEnv *e, jclass c, jbyteArray air) {
    pthread_mutex_lock(&mu);
    jstring s = selfTest(e, air);
    pthread_mutex_unlock(&mu);
    return s;
}

JNIEXPORT jbyteArray JNICALL Java_com_telsavio_pocptt_audio_Vocoder_nLastRaw(JNIEnv *e, jclass c) {
    if (!rawLen) return NULL;
    jbyteArray a = (*e)->NewByteArray(e, rawLen);
    (*e)->SetByteArrayRegion(e, a, 0, rawLen, (jbyte *)raw);
    return a;
}
