// Stand-in for the radio module at the other end of the phone's serial port, which the hosts here do
// not have: a pseudo-terminal, linked from the path it is given (argv[1]). It answers the AT+DMO
// commands RfSerial sends (connect, version, set group, volume, mic) with `:0`, a malformed one with
// its `:1` refusal, and prints on its standard output the pseudo-terminal, then "TX RX" (MHz) each
// time it is set to a channel. It ends when its standard input closes (the console or test is gone).
// Started by console.Radio; built by build-resources.sh.
#define _XOPEN_SOURCE 600
#define _DEFAULT_SOURCE
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

static int m;

/** Whether [cmd]'s argument [a] is well formed and in range; a group set is reported. */
static int valid(const char *cmd, const char *a) {
    int bw, txc, rxc, sq, pw, v, end = -1;
    double tx, rx;
    if (!strcmp(cmd, "+DMOCONNECT") || !strcmp(cmd, "+DMOVERQ")) return !a;
    if (!a) return 0;
    if (!strcmp(cmd, "+DMOSETVOLUME")) return sscanf(a, "%d%n", &v, &end) == 1 && !a[end] && v >= 1 && v <= 8;
    if (!strcmp(cmd, "+DMOSETMIC")) return sscanf(a, "%d%n", &v, &end) == 1 && !a[end] && v >= 0 && v <= 8;
    if (strcmp(cmd, "+DMOSETGROUP") || sscanf(a, "%d,%lf,%lf,%d,%d,%d,%d%n", &bw, &tx, &rx, &txc, &rxc, &sq, &pw, &end) != 7
        || a[end] || bw < 0 || bw > 1 || tx < 134 || tx > 174 || rx < 134 || rx > 174
        || txc < 0 || txc > 38 || rxc < 0 || rxc > 38 || sq < 0 || sq > 8 || pw < 0 || pw > 1) return 0;
    printf("%.4f %.4f\n", tx, rx);
    fflush(stdout);
    return 1;
}

/** Answers one command line: "+NAME:0" (the version for +DMOVERQ), or "+NAME:1". */
static void answer(char *line) {
    char *a = strchr(line, '=');
    if (a) *a++ = 0;
    const char *cmd = strncmp(line, "AT", 2) ? line : line + 2;
    if (!valid(cmd, a)) dprintf(m, "%s:1\r\n", cmd);
    else if (!strcmp(cmd, "+DMOVERQ")) dprintf(m, "+DMOVERQ:STAND-IN_V2.0\r\n");
    else dprintf(m, "%s:0\r\n", cmd);
}

int main(int argc, char **argv) {
    m = posix_openpt(O_RDWR | O_NOCTTY);
    if (argc < 2 || m < 0 || grantpt(m) || unlockpt(m)) return 1;
    // The module keeps the slave open too, so the master reads no hang-up between the app's opens;
    // raw, so its answers are not echoed back to it.
    int s = open(ptsname(m), O_RDWR | O_NOCTTY);
    struct termios t;
    if (s < 0 || tcgetattr(s, &t)) return 1;
    cfmakeraw(&t);
    tcsetattr(s, TCSANOW, &t);
    unlink(argv[1]);
    if (symlink(ptsname(m), argv[1])) return 1;
    printf("%s\n", ptsname(m));
    fflush(stdout);
    char line[128];
    size_t n = 0;
    struct pollfd p[2] = {{m, POLLIN, 0}, {0, POLLIN, 0}};
    while (poll(p, 2, -1) > 0 && !p[1].revents) {
        char c;
        if (read(m, &c, 1) != 1) continue;
        if (c != '\r' && c != '\n') { if (n < sizeof line - 1) line[n++] = c; }
        else if (n) { line[n] = 0; n = 0; answer(line); }
    }
    unlink(argv[1]);
    return 0;
}
