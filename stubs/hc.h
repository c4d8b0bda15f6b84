/* Part of the stand-ins for the maker's libHC_ICRF and for the card reader: the command codes and the
 * frame that both speak. Frame: 0x55, command (request) or status (reply), data length high and low,
 * the data, the XOR of bytes 1 up to the data's end, 0xAA. */
#include <string.h>

typedef unsigned char u8;

enum {
	C_SET = 1, C_BEEP, C_VER, C_SNR, C_WEEP, C_REEP,
	C_RFRESET, C_RFPROT, C_RFREQ, C_ANTI, C_SEL, C_ANTI2, C_SEL2, C_AUTH, C_RFREAD, C_RFWRITE,
	C_INITVAL, C_READVAL, C_INC, C_DEC, C_HALT, C_PRORESET, C_PROTRN, C_PROHALT, C_REQB, C_ATTRIB,
	C_SAMRESET, C_SAMPROT, C_SAMDOWN, C_IDREAD, C_IDPHOTO, C_SAMID, C_MAG, C_SSCARD, C_BANK
};

/* A contact card command is its family (high two bits) with one of the operations (low six bits). */
enum { F24C = 0x40, F4442 = 0x80, F4428 = 0xC0 };
enum { SRD, SWR, PRD, PWR, CSC, WSC, RSC, RSCT, CHK, RDWPB, WRWPB };

static u8 bcc(const u8 *f, int n) {
	u8 x = 0;
	for (int i = 1; i < n + 4; i++) x ^= f[i];
	return x;
}

/* Builds in f the frame of n data bytes d under code; returns its length. */
static int frame(u8 *f, int code, const u8 *d, int n) {
	f[0] = 0x55;
	f[1] = code;
	f[2] = n >> 8;
	f[3] = n;
	memmove(f + 4, d, n);
	f[n + 4] = bcc(f, n);
	f[n + 5] = 0xAA;
	return n + 6;
}
