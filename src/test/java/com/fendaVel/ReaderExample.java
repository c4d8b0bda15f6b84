/*
 * Opens a serial reader at 115200 baud on the reader program run with stubs/card.txt. It prints
 * the version and serial number, plus four EEPROM bytes written and then read back, and closes the
 * reader with hc_exit. Only the return codes of OpenReader and hc_exit are printed; the other
 * return codes are ignored.
 */
package com.fendaVel;

import org.junit.Test;

import java.io.File;

/** The example: opens the reader over the serial port, as an app would, on stubs/card.txt. */
public class ReaderExample extends ReaderFixture {
	@Test
	public void run() throws Exception {
		// Built directly rather than through serialReader, so the hc_exit below is its only close;
		// stopReaders still ends the started program.
		Reader reader = new AndroidSerialPort(context);
		System.out.println("OpenReader: " + reader.OpenReader(startReader(new File("stubs/card.txt")), 115200));
		byte[] version = new byte[18], serial = new byte[16], eeprom = new byte[4];
		reader.srd_ver(version);
		reader.srd_snr(serial);
		System.out.println("version: " + new String(version).trim());
		System.out.println("serial number: " + new String(serial).trim());
		reader.swr_eeprom((short) 16, (short) 4, reader.hexStringToBytes("C0FFEE01"));
		reader.srd_eeprom((short) 16, (short) 4, eeprom);
		System.out.println("EEPROM 16..19: " + reader.bytesToHexString(eeprom, 0, 4));
		System.out.println("hc_exit: " + reader.hc_exit());
	}
}
