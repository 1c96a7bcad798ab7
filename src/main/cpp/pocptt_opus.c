// The app's native library: the radio's serial port (RfSerial) and the link's Opus codec
// (NativeOpus: one 20 ms frame of 16 kHz mono), on libopus.
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>
#include <opus/opus.h>

// Baud rates and their termios speeds.
static const int bauds[][2] = {{1200, B1200}, {2400, B2400}, {4800, B4800}, {9600, B9600},
    {19200, B19200}, {38400, B38400}, {57600, B57600}, {115200, B115200}};

/** Opens [path] raw at [baud], 8N1, non-blocking; a failure is the negative errno. */
JNIEXPORT jint JNICALL Java_com_telsavio_pocptt_RfSerial_nOpen(JNIEnv *env, jclass c, jstring path, jint baud) {
    speed_t speed = B0;
    for (size_t i = 0; i < sizeof bauds / sizeof bauds[0]; i++) if (bauds[i][0] == baud) speed = bauds[i][1];
    if (speed == B0) return -EINVAL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(p, O_RDWR | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) return -errno;
    struct termios t;
    if (tcgetattr(fd, &t) == 0) {
        cfmakeraw(&t);
        t.c_cflag = (t.c_cflag & ~CSTOPB) | CLOCAL | CREAD;
        cfsetispeed(&t, speed); cfsetospeed(&t, speed);
        if (tcsetattr(fd, TCSANOW, &t) == 0) { tcflush(fd, TCIOFLUSH); return fd; }
    }
    int e = errno;
    close(fd);
    return -e;
}

JNIEXPORT jint JNICALL Java_com_telsavio_pocptt_RfSerial_nWrite(JNIEnv *env, jclass c, jint fd, jbyteArray data) {
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    ssize_t n = write(fd, b, (*env)->GetArrayLength(env, data));
    int e = errno;
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return n < 0 ? -e : (jint) n;
}

/** What came, up to the buffer's size; 0 when nothing did. */
JNIEXPORT jint JNICALL Java_com_telsavio_pocptt_RfSerial_nRead(JNIEnv *env, jclass c, jint fd, jbyteArray buf) {
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    ssize_t n = read(fd, b, (*env)->GetArrayLength(env, buf));
    int e = errno;
    (*env)->ReleaseByteArrayElements(env, buf, b, 0);
    return n >= 0 ? (jint) n : e == EAGAIN ? 0 : -e;
}

JNIEXPORT void JNICALL Java_com_telsavio_pocptt_RfSerial_nClose(JNIEnv *env, jclass c, jint fd) { close(fd); }

// One encoder and one decoder for the link, made at their first use (NativeOpus's calls are synchronized).
static OpusEncoder *enc;
static OpusDecoder *dec;

JNIEXPORT jbyteArray JNICALL Java_com_telsavio_pocptt_audio_NativeOpus_encode(JNIEnv *env, jclass c, jshortArray pcm) {
    int e;
    if (!enc) enc = opus_encoder_create(16000, 1, OPUS_APPLICATION_VOIP, &e);
    unsigned char out[1276];
    jshort *s = (*env)->GetShortArrayElements(env, pcm, NULL);
    int n = opus_encode(enc, s, (*env)->GetArrayLength(env, pcm), out, sizeof out);
    (*env)->ReleaseShortArrayElements(env, pcm, s, JNI_ABORT);
    if (n < 0) n = 0;
    jbyteArray r = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, r, 0, n, (jbyte *) out);
    return r;
}

/** The packet's samples; none when it is no Opus packet. */
JNIEXPORT jshortArray JNICALL Java_com_telsavio_pocptt_audio_NativeOpus_decode(JNIEnv *env, jclass c, jbyteArray packet) {
    int e;
    if (!dec) dec = opus_decoder_create(16000, 1, &e);
    opus_int16 out[5760];
    jbyte *b = (*env)->GetByteArrayElements(env, packet, NULL);
    int n = opus_decode(dec, (unsigned char *) b, (*env)->GetArrayLength(env, packet), out, 5760, 0);
    (*env)->ReleaseByteArrayElements(env, packet, b, JNI_ABORT);
    if (n < 0) n = 0;
    jshortArray r = (*env)->NewShortArray(env, n);
    (*env)->SetShortArrayRegion(env, r, 0, n, out);
    return r;
}
