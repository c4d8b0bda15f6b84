/* Stand-in for the card reader device: `reader PORT CARDFILE` opens a pseudo-terminal, links its slave
 * at PORT and answers libHC_ICRF's frames (hc.h) until it is killed. It holds the reader (version,
 * serial number, a 256-byte EEPROM) and the cards that CARDFILE names, one key=value a line; what a
 * command writes stays for the program's life. A status byte other than 0 is the error code's negative. */
#define _GNU_SOURCE
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>
#include "hc.h"

static char keys[64][32], vals[64][600];
static int nkeys, on;
static u8 out[1024], eeprom[256];

static const char *get(const char *k) {
	for (int i = 0; i < nkeys; i++) if (!strcmp(keys[i], k)) return vals[i];
	return NULL;
}

/* The value of k as text in the reply; a key that is absent: no card (21). */
static int text(const char *k) {
	if (!get(k)) return 21;
	on = strlen(get(k));
	memcpy(out, get(k), on);
	return 0;
}

/* Answers one request: a is the 4-byte address or parameter, l the length, p the data that follows. */
static int run(int c, u8 *d, int n) {
	int a = d[0] << 24 | d[1] << 16 | d[2] << 8 | d[3], l = d[4] << 8 | d[5];
	u8 *p = d + 6;
	switch (c) {
	case C_SET: case C_BEEP: return 0;
	case C_VER: return text("ver");
	case C_SNR: return text("snr");
	case C_WEEP: case C_REEP:
		if (a < 0 || a + l > 256) return 12;
		if (c == C_WEEP) memcpy(eeprom + a, p, l);
		else memcpy(out, eeprom + a, on = l);
		return 0;
	}
	return 39;
}

static int take(int fd, u8 *b, int n) {
	for (int got; n > 0; n -= got, b += got) if ((got = read(fd, b, n)) <= 0) return -1;
	return 0;
}

int main(int argc, char **argv) {
	char line[700];
	FILE *card = fopen(argv[2], "r");
	while (card && nkeys < 64 && fgets(line, sizeof line, card)) {
		line[strcspn(line, "\r\n")] = 0;
		if (sscanf(line, "%31[^=]=%599[^\n]", keys[nkeys], vals[nkeys]) == 2) nkeys++;
	}
	int m = posix_openpt(O_RDWR | O_NOCTTY);
	grantpt(m);
	unlockpt(m);
	int s = open(ptsname(m), O_RDWR | O_NOCTTY);
	struct termios tio;
	tcgetattr(s, &tio);
	cfmakeraw(&tio);
	tcsetattr(s, TCSANOW, &tio);
	unlink(argv[1]);
	symlink(ptsname(m), argv[1]);
	u8 f[1100];
	while (!take(m, f, 4) && !take(m, f + 4, (f[2] << 8 | f[3]) + 2)) {
		on = 0;
		int st = run(f[1], f + 4, f[2] << 8 | f[3]);
		write(m, f, frame(f, st, out, st ? 0 : on));
	}
	return 0;
}
