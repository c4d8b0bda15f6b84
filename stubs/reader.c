/* Stand-in for the card reader device: `reader PORT CARDFILE` opens a pseudo-terminal, links its slave
 * at PORT and answers libHC_ICRF's frames (hc.h) until it is killed. It holds the reader (version,
 * serial number, a 256-byte EEPROM) and the cards that CARDFILE names, one key=value a line; what a
 * command writes stays for the program's life. A status byte other than 0 is the error code's negative. */
#define _GNU_SOURCE
#include <fcntl.h>
#include <iconv.h>
#include <stdio.h>
#include <stdlib.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>
#include "hc.h"

static char keys[64][32], vals[64][600];
static int nkeys, on;
static u8 out[1024], eeprom[256];
static u8 uid[7], cl1[4], pupi[4], ats[64], sam[64], m1[64][16];
/* The contact card: family 1 24C, 2 4442, 3 4428; bytes below guarded can be protected. */
static u8 mem[2048], prot[1024], psc[3] = {0xFF, 0xFF, 0xFF};
static int family, size, guarded, codelen, count, tries, checked;
static int ulen, plen, alen, slen, proto, state, halted, sector = -1, pro, samon;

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

/* The hex value of k into o; returns its length, -1 for a key that is absent. */
static int hex(const char *k, u8 *o) {
	const char *s = get(k);
	int n = 0;
	if (!s) return -1;
	while (sscanf(s + 2 * n, "%2hhx", o + n) == 1) n++;
	return n;
}

/* The card's or the SAM's answer behind the request's header of h bytes: GET CHALLENGE (INS 0x84)
 * gives Le random bytes and 90 00, any other INS 6D 00. */
static int apdu(u8 *p, int l, int h) {
	memcpy(out, p, on = h);
	if (l > h + 4 && p[h + 1] == 0x84) for (int i = 0; i < p[h + 4]; i++) out[on++] = rand();
	out[on++] = p[h + 1] == 0x84 ? 0x90 : 0x6D;
	out[on++] = 0;
	return 0;
}

/* M1's value block: the value, its inverse, the value, then the address and its inverse twice. */
static int isvalue(u8 *b) {
	for (int i = 0; i < 4; i++) if (b[i] != b[i + 8] || b[i] != (u8)~b[i + 4]) return 0;
	return b[12] == b[14] && b[13] == b[15] && b[12] == (u8)~b[13];
}

static void setvalue(u8 *b, unsigned v, int a) {
	for (int i = 0; i < 4; i++) {
		b[i] = b[i + 8] = v >> 8 * i;
		b[i + 4] = ~b[i];
	}
	b[12] = b[14] = a;
	b[13] = b[15] = ~a;
}

static const char *idkeys[] = {"id.name", "id.sex", "id.nation", "id.number", "id.birthday", "id.address", "id.department", "id.expiry"};
static const char *sskeys[] = {"ss.cardno", "ss.name", "ss.sex", "ss.nation", "ss.id", "ss.birth"};
static const char *tracks[] = {"track1", "track2", "track3"};

/* Each key's value, ended by '\0', into the reply; those that gb marks (a bit each) as GB2312. */
static int fields(const char **k, int n, int gb) {
	for (int i = 0; i < n; i++) {
		char *in = (char *)(get(k[i]) ? get(k[i]) : ""), *o = (char *)out + on;
		size_t il = strlen(in), ol = 200;
		if (gb >> i & 1) {
			iconv_t cd = iconv_open("GB2312", "UTF-8");
			iconv(cd, &in, &il, &o, &ol);
			iconv_close(cd);
		} else o = stpcpy(o, in);
		*o = 0;
		on = (u8 *)o - out + 1;
	}
	return 0;
}

/* Answers one request: a is the 4-byte address or parameter, l the length, p the data that follows. */
static int run(int c, u8 *d, int n) {
	int a = d[0] << 24 | d[1] << 16 | d[2] << 8 | d[3], l = d[4] << 8 | d[5];
	u8 *p = d + 6, *blk = m1[a & 63];
	unsigned v = p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24;
	if (c >= 0x40 && !family) return 21;
	if (c >= 0x40 && family != c >> 6) return 19;
	switch (c >= 0x40 ? c & 0x3F : -1) {
	case SRD: case RDWPB:
		if (a < 0 || a + l > size) return 12;
		memcpy(out, mem + a, on = l);
		if ((c & 0x3F) == RDWPB) memcpy(out + l, prot + a, l), on += l;
		return 0;
	case SWR: case WRWPB:
		if (!checked) return 41;
		if (a < 0 || a + l > size) return 12;
		for (int i = a; i < a + l; i++) {
			if (!prot[i]) mem[i] = p[i - a];
			if ((c & 0x3F) == WRWPB) prot[i] = 1;
		}
		return 0;
	case PWR:
		if (a < 0 || a + l > guarded) return 12;
		for (int i = a; i < a + l; i++) {
			if (mem[i] != p[i - a]) return 15;
			prot[i] = 1;
		}
		return 0;
	case PRD:
		memset(out, 0, on = guarded / 8);
		for (int i = 0; i < guarded; i++) out[i / 8] |= prot[i] << i % 8;
		return 0;
	case CSC:
		checked = tries && !memcmp(p, psc, codelen);
		tries = checked ? count : tries ? tries - 1 : 0;
		return checked ? 0 : 41;
	case WSC:
		if (!checked) return 41;
		memcpy(psc, p, codelen);
		return 0;
	case RSC:
		if (family == 2) out[on++] = tries;
		if (checked) memcpy(out + on, psc, codelen), on += codelen;
		return 0;
	case RSCT: out[on++] = tries; return 0;
	case CHK: return 0;
	}
	switch (c) {
	case C_SET: case C_BEEP: return 0;
	case C_VER: return text("ver");
	case C_SNR: return text("snr");
	case C_WEEP: case C_REEP:
		if (a < 0 || a + l > 256) return 12;
		if (c == C_WEEP) memcpy(eeprom + a, p, l);
		else memcpy(out, eeprom + a, on = l);
		return 0;
	case C_RFRESET: state = 0; sector = -1; return 0;
	case C_RFPROT:
		if (a < 0 || a > 1) return 10;
		proto = a;
		return 0;
	case C_RFREQ:
		if ((proto ? plen : ulen) <= 0 || (halted && !a)) return 21;
		halted = 0;
		state = 1;
		sector = -1;
		return 0;
	case C_ANTI: case C_SEL:
		if (state < 1) return 21;
		if (c == C_ANTI) memcpy(out, cl1, on = 4);
		else if (memcmp(p, cl1, 4)) return 28;
		else state = 2;
		return 0;
	case C_ANTI2: case C_SEL2:
		if (state < 2) return 21;
		if (ulen != 7) return 27;
		if (c == C_ANTI2) memcpy(out, uid + 3, on = 4);
		else if (memcmp(p, uid + 3, 4)) return 28;
		else state = 3;
		return 0;
	case C_AUTH:
		if (state < (ulen == 7 ? 3 : 2) || (a & 0xFF) >= 64) return 29;
		sector = memcmp(p, m1[(a & 0xFF) | 3] + (a >> 8 ? 10 : 0), 6) ? -1 : (a & 0xFF) / 4;
		return sector < 0 ? 29 : 0;
	case C_RFREAD: case C_RFWRITE: case C_INITVAL: case C_READVAL: case C_INC: case C_DEC:
		if (a < 0 || a / 4 != sector) return 29;
		if (c == C_RFREAD) memcpy(out, blk, on = 16);
		else if (c == C_RFWRITE) memcpy(blk, p, 16);
		else if (c == C_INITVAL) setvalue(blk, v, a);
		else if (!isvalue(blk)) return 30;
		else if (c == C_READVAL) memcpy(out, blk, on = 4);
		else setvalue(blk, (blk[0] | blk[1] << 8 | blk[2] << 16 | (unsigned)blk[3] << 24) + (c == C_INC ? v : -v), a);
		return 0;
	case C_HALT: case C_PROHALT:
		halted = 1;
		state = pro = 0;
		sector = -1;
		return 0;
	case C_PRORESET:
		if (state < 2) return 21;
		if (alen < 0) return 19;
		pro = 1;
		memcpy(out, ats, on = alen);
		return 0;
	case C_PROTRN: return pro ? apdu(p, l, 4) : 21;
	case C_REQB:
		if (plen != 4) return 21;
		memcpy(out, pupi, on = 4);
		return 0;
	case C_ATTRIB:
		if (plen != 4 || memcmp(p, pupi, 4)) return 28;
		pro = 1;
		return 0;
	case C_SAMRESET:
		if (a || slen < 0) return 21;
		samon = 1;
		memcpy(out, sam, on = slen);
		return 0;
	case C_SAMPROT: return a || !samon ? 21 : apdu(p, l, 3);
	case C_SAMDOWN: samon = 0; return 0;
	case C_IDREAD: return get("id.name") ? fields(idkeys, 8, 0) : 21;
	case C_IDPHOTO: return !get("id.name") ? 21 : (on = hex("id.photo", out)) < 0 ? 43 : 0;
	case C_SAMID: return text("samid");
	case C_MAG: return get("track1") || get("track2") || get("track3") ? fields(tracks, 3, 0) : 14;
	case C_SSCARD: return get("ss.cardno") ? fields(sskeys, 6, 14) : 21;
	case C_BANK: return text("bankno");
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
	ulen = hex("uid", uid);
	plen = hex("pupi", pupi);
	alen = hex("ats", ats);
	slen = hex("sam", sam);
	if (ulen == 7) cl1[0] = 0x88;
	memcpy(cl1 + (ulen == 7), uid, 4 - (ulen == 7));
	memcpy(m1[0], uid, ulen > 0 ? ulen : 0);
	for (int b = 3; b < 64; b += 4) memcpy(m1[b], "\xFF\xFF\xFF\xFF\xFF\xFF\xFF\x07\x80\x69\xFF\xFF\xFF\xFF\xFF\xFF", 16);
	const char *contact = get("contact");
	static const int sizes[] = {0, 2048, 256, 1024}, guards[] = {0, 0, 32, 1024}, codes[] = {0, 0, 3, 2}, counts[] = {0, 0, 3, 8};
	family = !contact ? 0 : !strcmp(contact, "24c") ? 1 : !strcmp(contact, "4442") ? 2 : !strcmp(contact, "4428") ? 3 : 0;
	size = sizes[family];
	guarded = guards[family];
	codelen = codes[family];
	count = tries = counts[family];
	checked = family == 1;
	hex("psc", psc);
	srand(time(NULL));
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
	int split = get("split") ? atoi(get("split")) : 0;
	u8 f[1100];
	while (!take(m, f, 4) && !take(m, f + 4, (f[2] << 8 | f[3]) + 2)) {
		on = 0;
		int st = run(f[1], f + 4, f[2] << 8 | f[3]);
		int len = frame(f, st, out, st ? 0 : on), part = split < len ? split : len;
		write(m, f, part);
		if (split) usleep(300000);
		write(m, f + part, len - part);
	}
	return 0;
}
