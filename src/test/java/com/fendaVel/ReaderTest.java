/*
 * Checks opening and closing readers over USB and serial ports, and the error codes an open gives
 * when permission, device or port is missing. It also covers version and serial-number reads,
 * EEPROM writes and reads, and Reader's error texts and hex helpers.
 */
package com.fendaVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import org.junit.Test;

import java.util.Arrays;

public class ReaderTest extends ReaderFixture {
	@Test
	public void findsOpensAndClosesUsbReader() throws Exception {
		String port = startReader("ver=HC-V1.0");
		AndroidUSB reader = new AndroidUSB(context, usbManager);
		addUsbDevice(port, 0x1234, true);
		// GetUsbReader ignores a device with vendor 0x1234 and returns the one with 0x10C4.
		assertNull(reader.GetUsbReader());
		UsbDevice device = addUsbDevice(port, 0x10C4, true);
		assertEquals(device, reader.GetUsbReader());
		assertEquals(0, reader.OpenReader(device));
		assertTrue(reader.dv_beep((short) 10) >= 0);
		assertEquals(0, reader.hc_exit());
	}

	@Test
	public void usbOpenFailures() throws Exception {
		AndroidUSB reader = new AndroidUSB(context, usbManager);
		// Refused permission gives -44, a null device -5, and a granted device with no program at
		// its port -8.
		assertEquals(-44, reader.OpenReader(addUsbDevice("target/no-reader", 0x10C4, false)));
		assertEquals(-5, reader.OpenReader(null));
		assertEquals(-8, reader.OpenReader(addUsbDevice("target/no-reader", 0x10C4, true)));
	}

	@Test
	public void opensAndClosesSerialReader() throws Exception {
		AndroidSerialPort reader = new AndroidSerialPort(context);
		assertEquals(0, reader.OpenReader(startReader(), 115200));
		assertTrue(reader.dv_beep((short) 10) >= 0);
		assertEquals(0, reader.hc_exit());
		// A port path with nothing behind it fails with -40.
		assertEquals(-40, new AndroidSerialPort(context).OpenReader("target/no-such-port", 115200));
		// A reply whose first bytes come alone, fewer than the four that give its length
		Reader slow = serialReader("split=2", "ver=HC-V1.0");
		byte[] version = new byte[18];
		assertTrue(slow.srd_ver(version) >= 0);
		assertEquals("HC-V1.0", new String(version).trim());
	}

	@Test
	public void readsVersionAndSerialNumber() throws Exception {
		Reader reader = usbReader("ver=HC-V1.0", "snr=1234567890ABCDEF");
		assertTrue(reader.dv_beep((short) 10) >= 0);
		byte[] version = new byte[18], serial = new byte[16];
		assertTrue(reader.srd_ver(version) >= 0);
		assertEquals("HC-V1.0", new String(version).trim());
		assertTrue(reader.srd_snr(serial) >= 0);
		assertEquals("1234567890ABCDEF", new String(serial));
	}

	@Test
	public void writesAndReadsEeprom() throws Exception {
		Reader reader = serialReader();
		byte[] written = {1, 2, 3, (byte) 0xFF}, read = new byte[4];
		assertTrue(reader.swr_eeprom((short) 252, (short) 4, written) >= 0);
		assertTrue(reader.srd_eeprom((short) 252, (short) 4, read) >= 0);
		assertArrayEquals(written, read);
		// Four bytes from 252 end at 255 and pass; from 253 they run past that and give -12.
		assertEquals(-12, reader.srd_eeprom((short) 253, (short) 4, read));
	}

	@Test
	public void namesErrorsAndConvertsHex() {
		// Built without opening any port; GetErrMessage and the hex helpers work here without an
		// open reader.
		Reader reader = new Reader(context);
		assertEquals("未检测到卡片.", reader.GetErrMessage((short) -21));
		// Code 3 has no text of its own and gets the generic message.
		assertEquals("未知错误.", reader.GetErrMessage((short) 3));
		byte[] bytes = reader.hexStringToBytes("0a1BFF");
		assertArrayEquals(new byte[] {0x0A, 0x1B, (byte) 0xFF}, bytes);
		// Hex parsing takes either case, and output is upper case; here it shows 2 bytes from
		// index 1.
		assertEquals("1BFF", reader.bytesToHexString(bytes, 1, 2));
	}
}
