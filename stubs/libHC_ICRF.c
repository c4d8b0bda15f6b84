/* Stand-in for libHC_ICRF, the reader maker's JNI library, which can't be had. Each native frames its
 * arguments (hc.h), exchanges the frame through the reader object's own transport, called back through
 * JNI (sendReadUsb after dv_set_c(0), sendReadSerialPort after dv_set_c(1)), and unpacks the reply.
 * The reader program (reader.c) answers. Only the natives that Reader's public calls use are here. */
#include <fcntl.h>
#include <jni.h>
#include <stdio.h>
#include <termios.h>
#include <unistd.h>
#include "hc.h"

#define J(name, ...) JNIEXPORT jshort JNICALL Java_com_fendaVel_Reader_##name(JNIEnv *e, jobject t, ##__VA_ARGS__)

static int mode = -1;
static jobject port;
static u8 id[512];

/* Sends code with n bytes of d and leaves the reply's data in d (512 bytes); returns its length or an error. */
static int xch(JNIEnv *e, jobject t, int code, u8 *d, int n) {
	u8 f[512];
	if (mode < 0) return -6;
	jbyteArray s = (*e)->NewByteArray(e, n + 6), r = (*e)->NewByteArray(e, 512);
	(*e)->SetByteArrayRegion(e, s, 0, frame(f, code, d, n), (jbyte *)f);
	jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, t), mode ? "sendReadSerialPort" : "sendReadUsb", "([B[BI)I");
	int got = (*e)->CallIntMethod(e, t, m, s, r, 3000);
	if (got < 0) return got;
	(*e)->GetByteArrayRegion(e, r, 0, got < 512 ? got : 512, (jbyte *)f);
	n = f[2] << 8 | f[3];
	if (f[0] != 0x55 || got != n + 6 || f[n + 4] != bcc(f, n) || f[n + 5] != 0xAA) return -9;
	if (f[1]) return -f[1];
	memcpy(d, f + 4, n);
	return n;
}

static void put(JNIEnv *e, jbyteArray a, const void *s, int n) {
	int len = (*e)->GetArrayLength(e, a);
	(*e)->SetByteArrayRegion(e, a, 0, n < len ? n : len, (const jbyte *)s);
}

/* The usual request: a 4-byte address or parameter, a 2-byte length, then the l bytes of in if given.
 * The reply goes to out if given; without out, a reply byte is the answer. */
static jint rw(JNIEnv *e, jobject t, int code, jint ad, jint l, jbyteArray in, jbyteArray out) {
	u8 d[512] = {ad >> 24, ad >> 16, ad >> 8, ad, l >> 8, l};
	if (l < 0 || l > 500) return -11;
	if (in) (*e)->GetByteArrayRegion(e, in, 0, l, (jbyte *)d + 6);
	int n = xch(e, t, code, d, in ? l + 6 : 6);
	if (n > 0 && out) put(e, out, d, n);
	else if (n > 0) return d[0];
	return n;
}

/* The i-th of the fields that the reply ends each with '\0'. */
static char *field(u8 *d, int i) {
	char *s = (char *)d;
	while (i--) s += strlen(s) + 1;
	return s;
}

/* The reply's fields, one to each array. */
static jint fields(JNIEnv *e, jobject t, int code, jbyteArray *a, int k) {
	u8 d[512] = {0};
	int n = xch(e, t, code, d, 6);
	for (int i = 0; i < k && n >= 0; i++) put(e, a[i], field(d, i), strlen(field(d, i)));
	return n < 0 ? n : 0;
}

static jint save(const char *path, const void *p, int n) {
	FILE *f = fopen(path, "wb");
	if (!f) return -40;
	fwrite(p, 1, n, f);
	fclose(f);
	return 0;
}

#define RD(name, code) J(name, jshort ad, jshort l, jbyteArray a) { return rw(e, t, code, ad, l, NULL, a); }
#define WR(name, code) J(name, jshort ad, jshort l, jbyteArray a) { return rw(e, t, code, ad, l, a, NULL); }
#define LRD(name, code) J(name, jshort l, jbyteArray a) { return rw(e, t, code, 0, l, NULL, a); }
#define LWR(name, code) J(name, jshort l, jbyteArray a) { return rw(e, t, code, 0, l, a, NULL); }
#define ARG(name, type, code) J(name, type p) { return rw(e, t, code, p, 0, NULL, NULL); }
#define NONE(name, code) J(name) { return rw(e, t, code, 0, 0, NULL, NULL); }

JNIEXPORT jobject JNICALL Java_com_fendaVel_Reader_openSerialPort(JNIEnv *e, jobject t, jstring path, jint baud, jint flags) {
	static const int rates[][2] = {{9600, B9600}, {19200, B19200}, {38400, B38400}, {57600, B57600}, {115200, B115200}};
	struct termios tio;
	int speed = -1;
	for (int i = 0; i < 5; i++) if (rates[i][0] == baud) speed = rates[i][1];
	const char *p = (*e)->GetStringUTFChars(e, path, NULL);
	int fd = speed < 0 ? -1 : open(p, O_RDWR | O_NOCTTY);
	(*e)->ReleaseStringUTFChars(e, path, p);
	if (fd < 0) return NULL;
	tcgetattr(fd, &tio);
	cfmakeraw(&tio);
	cfsetspeed(&tio, speed);
	tcsetattr(fd, TCSANOW, &tio);
	jclass c = (*e)->FindClass(e, "java/io/FileDescriptor");
	jobject o = (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "()V"));
	(*e)->SetIntField(e, o, (*e)->GetFieldID(e, c, "fd", "I"), fd);
	port = (*e)->NewGlobalRef(e, o);
	return o;
}

J(closeSerialPort) {
	jfieldID f = (*e)->GetFieldID(e, (*e)->FindClass(e, "java/io/FileDescriptor"), "fd", "I");
	int fd = port ? (*e)->GetIntField(e, port, f) : -1;
	if (fd >= 0) {
		close(fd);
		(*e)->SetIntField(e, port, f, -1);
	}
	if (port) (*e)->DeleteGlobalRef(e, port);
	port = NULL;
	return 0;
}

J(dv_1set_1c, jshort m) {
	mode = m;
	return rw(e, t, C_SET, 0, 0, NULL, NULL);
}

ARG(dv_1beep_1c, jshort, C_BEEP)
LRD(srd_1ver_1c, C_VER)
LRD(srd_1snr_1c, C_SNR)
WR(swr_1eeprom_1c, C_WEEP)
RD(srd_1eeprom_1c, C_REEP)

ARG(rf_1reset_1c, jshort, C_RFRESET)
ARG(rf_1select_1protocal_1c, jbyte, C_RFPROT)
ARG(rf_1request_1c, jbyte, C_RFREQ)
J(rf_1anticoll_1c, jbyte count, jbyteArray a) { return rw(e, t, C_ANTI, 0, 4, NULL, a); }
J(rf_1anticoll2_1c, jbyte count, jbyteArray a) { return rw(e, t, C_ANTI2, 0, 4, NULL, a); }
J(rf_1select_1c, jbyteArray a) { return rw(e, t, C_SEL, 0, 4, a, NULL); }
J(rf_1select2_1c, jbyteArray a) { return rw(e, t, C_SEL2, 0, 4, a, NULL); }
J(rf_1authentication_1key_1c, jbyte m, jbyte b, jbyteArray key) { return rw(e, t, C_AUTH, m << 8 | (b & 0xFF), 6, key, NULL); }
J(rf_1read_1c, jbyte b, jbyteArray a) { return rw(e, t, C_RFREAD, b, 16, NULL, a); }
J(rf_1write_1c, jbyte b, jbyteArray a) { return rw(e, t, C_RFWRITE, b, 16, a, NULL); }

/* A value block's operation: the block, then the 32-bit value, low byte first. */
static jshort value(JNIEnv *e, jobject t, int code, jbyte b, jlong v) {
	u8 d[512] = {b >> 7, b >> 7, b >> 7, b, 0, 4, v, v >> 8, v >> 16, v >> 24};
	return xch(e, t, code, d, 10);
}

J(rf_1initval_1c, jbyte b, jlong v) { return value(e, t, C_INITVAL, b, v); }
J(rf_1increment_1c, jbyte b, jlong v) { return value(e, t, C_INC, b, v); }
J(rf_1decrement_1c, jbyte b, jlong v) { return value(e, t, C_DEC, b, v); }

JNIEXPORT jlong JNICALL Java_com_fendaVel_Reader_rf_1readval_1c(JNIEnv *e, jobject t, jbyte b) {
	u8 d[512] = {b >> 7, b >> 7, b >> 7, b};
	int n = xch(e, t, C_READVAL, d, 6);
	return n < 0 ? n : (jint)(d[0] | d[1] << 8 | d[2] << 16 | (unsigned)d[3] << 24);
}

NONE(rf_1halt_1c, C_HALT)
J(rf_1pro_1reset_1c, jbyteArray a) { return rw(e, t, C_PRORESET, 0, 0, NULL, a); }
J(rf_1pro_1trn_1c, jint l, jbyteArray in, jbyteArray out) { return rw(e, t, C_PROTRN, 0, l, in, out); }
NONE(rf_1pro_1halt_1c, C_PROHALT)
J(rf_1request_1b_1c, jbyte req, jbyte afi, jbyteArray a) { return rw(e, t, C_REQB, 0, 4, NULL, a); }
J(rf_1attrib_1c, jbyteArray a, jbyte p1, jbyte p2, jbyte p3) { return rw(e, t, C_ATTRIB, 0, 4, a, NULL); }
J(sam_1slt_1reset_1c, jbyte s, jbyteArray a) { return rw(e, t, C_SAMRESET, s, 0, NULL, a); }
J(sam_1slt_1protocol_1c, jbyte s, jint l, jbyteArray in, jbyteArray out) { return rw(e, t, C_SAMPROT, s, l, in, out); }
ARG(sam_1slt_1power_1down_1c, jbyte, C_SAMDOWN)

J(srd_124c_1c, jint type, jint ad, jshort l, jbyteArray a) { return rw(e, t, F24C | SRD, ad, l, NULL, a); }
J(swr_124c_1c, jint type, jint ad, jshort l, jbyteArray a) { return rw(e, t, F24C | SWR, ad, l, a, NULL); }
NONE(chk_14442_1c, F4442 | CHK)
RD(srd_14442_1c, F4442 | SRD)
WR(swr_14442_1c, F4442 | SWR)
LRD(prd_14442_1c, F4442 | PRD)
WR(pwr_14442_1c, F4442 | PWR)
LWR(csc_14442_1c, F4442 | CSC)
LWR(wsc_14442_1c, F4442 | WSC)
LRD(rsc_14442_1c, F4442 | RSC)
NONE(rsct_14442_1c, F4442 | RSCT)
NONE(chk_14428_1c, F4428 | CHK)
RD(srd_14428_1c, F4428 | SRD)
WR(swr_14428_1c, F4428 | SWR)
RD(rdwpb_14428_1c, F4428 | RDWPB)
WR(wrwpb_14428_1c, F4428 | WRWPB)
WR(pwr_14428_1c, F4428 | PWR)
LWR(csc_14428_1c, F4428 | CSC)
LWR(wsc_14428_1c, F4428 | WSC)
LRD(rsc_14428_1c, F4428 | RSC)
NONE(rsct_14428_1c, F4428 | RSCT)

/* The ID card's fields stay here for the hc_ID_Get natives. */
J(hc_1ID_1Read_1c) {
	u8 d[512] = {0};
	int n = xch(e, t, C_IDREAD, d, 6);
	if (n >= 0) memcpy(id, d, sizeof id);
	return n < 0 ? n : 0;
}

#define ID(name, i) JNIEXPORT jstring JNICALL Java_com_fendaVel_Reader_hc_1ID_1Get##name##_1c(JNIEnv *e, jobject t) { return (*e)->NewStringUTF(e, field(id, i)); }
ID(Name, 0) ID(Sex, 1) ID(Nation, 2) ID(Number, 3) ID(Birthday, 4) ID(Address, 5) ID(Department, 6) ID(ExpiryDate, 7)

/* Writes the card's photo bytes to the .wlt path. Decoding them is the maker's, so the .bmp is a
 * placeholder: a 24-bit BMP of one grey at the ID photo's 102 by 126. */
J(hc_1ID_1GetPhoto_1Bmp_1c, jstring wlt, jstring bmp) {
	static u8 image[54 + 308 * 126] = {'B', 'M'};
	static const int header[] = {2, sizeof image, 10, 54, 14, 40, 18, 102, 22, 126, 26, 1, 28, 24, 34, 308 * 126};
	if (!image[54]) {
		for (int i = 0; i < 16; i += 2) for (int k = 0; k < 4; k++) image[header[i] + k] = header[i + 1] >> 8 * k;
		for (int i = 54; i < sizeof image; i++) image[i] = (i - 54) % 308 < 306 ? 0xC0 : 0;
	}
	u8 d[512];
	int n = xch(e, t, C_IDPHOTO, d, 6);
	const char *w = (*e)->GetStringUTFChars(e, wlt, NULL), *b = (*e)->GetStringUTFChars(e, bmp, NULL);
	if (n >= 0 && !(n = save(w, d, n))) n = save(b, image, sizeof image);
	(*e)->ReleaseStringUTFChars(e, wlt, w);
	(*e)->ReleaseStringUTFChars(e, bmp, b);
	return n;
}

J(hc_1GetSAMID_1c, jbyteArray a) { return rw(e, t, C_SAMID, 0, 0, NULL, a); }

J(read_1magnetic_1card_1c, jbyte wait, jbyteArray t1, jbyteArray t2, jbyteArray t3) {
	jbyteArray a[] = {t1, t2, t3};
	return fields(e, t, C_MAG, a, 3);
}

J(hcReadSSCardInfo_1c, jbyteArray no, jbyteArray name, jbyteArray sex, jbyteArray nation, jbyteArray number, jbyteArray birth) {
	jbyteArray a[] = {no, name, sex, nation, number, birth};
	return fields(e, t, C_SSCARD, a, 6);
}

J(hcReadBankCardNo_1c, jbyteArray a) { return rw(e, t, C_BANK, 0, 0, NULL, a); }
