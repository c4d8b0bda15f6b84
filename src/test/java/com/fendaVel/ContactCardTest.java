/*
 * Drives Reader's contact-card calls on reader programs set up by card lines. A 24c card goes
 * through a write and a read. The 4442 and 4428 cards go through code checks, locked and protected
 * writes, and code changes. The asserts in each test run in order, since each call relies on the
 * card state that earlier calls leave.
 */
package com.fendaVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContactCardTest extends ReaderFixture {
	@Test
	public void writesAndReads24c() throws Exception {
		Reader reader = usbReader("contact=24c");
		byte[] data = {1, 2, 3}, read = new byte[3];
		assertTrue(reader.swr_24cCard(4, 2045, (short) 3, data) >= 0);
		assertTrue(reader.srd_24cCard(4, 2045, (short) 3, read) >= 0);
		assertArrayEquals(data, read);
		// 3 bytes from 2045 end at byte 2047 and pass; from 2046 they run past it and give -12.
		assertEquals(-12, reader.srd_24cCard(4, 2046, (short) 3, read));
	}

	@Test
	public void guards4442WithItsSecurityCode() throws Exception {
		Reader reader = serialReader("contact=4442", "psc=123456");
		byte[] code = reader.hexStringToBytes("123456"), read = new byte[4];
		assertEquals(0, reader.chk_4442());
		// Writes and wrong codes get -41 until csc_4442 accepts the psc code; rsct_4442 reads 2
		// after the wrong code and 3 after the right one.
		assertEquals(-41, reader.swr_4442((short) 8, (short) 2, new byte[] {5, 6}));
		assertEquals(-41, reader.csc_4442(new byte[3]));
		assertEquals(2, reader.rsct_4442());
		assertTrue(reader.csc_4442(code) >= 0);
		assertEquals(3, reader.rsct_4442());
		assertEquals(3, reader.rsc_4442(read));
		assertEquals("123456", reader.bytesToHexString(read, 0, 3));
		assertTrue(reader.swr_4442((short) 8, (short) 2, new byte[] {5, 6}) >= 0);
		// pwr_4442 passes only with the data address 8 already holds, 5, so 9 gets -15.
		assertEquals(-15, reader.pwr_4442((short) 8, (short) 1, new byte[] {9}));
		assertTrue(reader.pwr_4442((short) 8, (short) 1, new byte[] {5}) >= 0);
		assertTrue(reader.prd_4442(read) >= 0);
		assertEquals("00010000", reader.bytesToHexString(read, 0, 4));
		// Address 8 is protected now, so only address 9 takes 7, and the pair reads back as 0507.
		assertTrue(reader.swr_4442((short) 8, (short) 2, new byte[] {7, 7}) >= 0);
		assertTrue(reader.srd_4442((short) 8, (short) 2, read) >= 0);
		assertEquals("0507", reader.bytesToHexString(read, 0, 2));
		assertTrue(reader.wsc_4442(reader.hexStringToBytes("ABCDEF")) >= 0);
		// Once wsc_4442 stores ABCDEF, the old code gets -41.
		assertEquals(-41, reader.csc_4442(code));
		assertTrue(reader.csc_4442(reader.hexStringToBytes("ABCDEF")) >= 0);
	}

	@Test
	public void guards4428WithItsSecurityCode() throws Exception {
		Reader reader = usbReader("contact=4428");
		byte[] code = {-1, -1}, read = new byte[4];
		// chk_4442 rejects this 4428 card with -19.
		assertEquals(-19, reader.chk_4442());
		assertEquals(0, reader.chk_4428());
		assertEquals(-41, reader.wrwpb_4428((short) 1000, (short) 1, new byte[] {1}));
		assertEquals(-41, reader.csc_4428(new byte[2]));
		assertEquals(7, reader.rsct_4428());
		assertTrue(reader.csc_4428(code) >= 0);
		assertEquals(8, reader.rsct_4428());
		assertEquals(2, reader.rsc_4428(read));
		assertEquals("FFFF", reader.bytesToHexString(read, 0, 2));
		assertTrue(reader.wrwpb_4428((short) 1000, (short) 1, new byte[] {1}) >= 0);
		assertTrue(reader.swr_4428((short) 1000, (short) 2, new byte[] {9, 9}) >= 0);
		// As with 4442, pwr_4428 at 1001 needs the 9 already stored there; 8 gets -15.
		assertEquals(-15, reader.pwr_4428((short) 1001, (short) 1, new byte[] {8}));
		assertTrue(reader.pwr_4428((short) 1001, (short) 1, new byte[] {9}) >= 0);
		assertTrue(reader.rdwpb_4428((short) 1000, (short) 2, read) >= 0);
		assertEquals("01090101", reader.bytesToHexString(read, 0, 4));
		assertTrue(reader.srd_4428((short) 1001, (short) 1, read) >= 0);
		assertEquals(9, read[0]);
		assertTrue(reader.wsc_4428(new byte[] {1, 2}) >= 0);
		assertEquals(-41, reader.csc_4428(code));
	}
}
