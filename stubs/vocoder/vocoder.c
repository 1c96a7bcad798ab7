// Stand-in for the operator's DMR vocoder (AMBE+2, a shared library none can be had here), with the
// two functions the app's shim (src/main/cpp/pocptt_ambe.c) binds. build-resources.sh builds it into
// target/vocoder/libvocoder_standin.so, the file to import. Its coding is plain: a frame of 160
// samples (8 kHz, 20 ms) becomes its loudness and pitch, and comes back as a tone of that pitch and
// loudness; silence stays silent.
#include <math.h>

static double phase;   // the tone runs on from one frame into the next

/** Frame bytes 0-1: the frame's RMS level; 2-3: its pitch in Hz, from its sign changes; 4-8: zero. */
int ambe_encode(const short pcm[160], unsigned char frame[9]) {
    double sq = 0; int changes = 0;
    for (int i = 0; i < 160; i++) {
        sq += (double)pcm[i] * pcm[i];
        if (i && (pcm[i - 1] < 0) != (pcm[i] < 0)) changes++;
    }
    int rms = (int)sqrt(sq / 160), hz = changes * 25;   // two changes a period, in 20 ms
    unsigned char f[9] = { rms >> 8, rms, hz >> 8, hz };
    for (int i = 0; i < 9; i++) frame[i] = f[i];
    return 0;
}

/** A sine of the frame's pitch whose RMS level is the frame's. */
int ambe_decode(const unsigned char frame[9], short pcm[160]) {
    double amp = ((frame[0] << 8) | frame[1]) * M_SQRT2;
    int hz = (frame[2] << 8) | frame[3];
    for (int i = 0; i < 160; i++) {
        double v = amp * sin(phase);
        pcm[i] = (short)(v > 32767 ? 32767 : v < -32768 ? -32768 : v);
        phase = fmod(phase + 2 * M_PI * hz / 8000, 2 * M_PI);
    }
    return 0;
}
