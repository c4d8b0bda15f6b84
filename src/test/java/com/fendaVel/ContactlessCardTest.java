/*
 * Checks Reader's contactless calls against reader programs set up by uid, ats, pupi and sam
 * lines. It covers UID reads, sector authentication with block and value access, halt, and
 * exchanges with type A CPU cards, type B cards and a SAM. The calls in each test follow the order
 * the card needs: selecting before authenticating, and resetting before sending.
 */
package com.fendaVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContactlessCardTest extends ReaderFixture {
	/**
	 * The key these tests authenticate with; six zero bytes are refused with -29.
	 */
	private static final byte[] KEY = {-1, -1, -1, -1, -1, -1};

	@Test
	public void readsFourAndSevenByteUids() throws Exception {
		Reader reader = usbReader("uid=A1B2C3D4");
		byte[] snr = new byte[4], uid = new byte[7];
		assertEquals(4, reader.rf_card((byte) 0, snr));
		assertEquals("A1B2C3D4", reader.bytesToHexString(snr, 0, 4));
		// A 4-byte card answers rf_card with its length, 4, but rf_card_7uid with -27; a card with
		// a 7-byte UID answers rf_card_7uid with 7.
		assertEquals(-27, reader.rf_card_7uid((byte) 0, uid));
		reader = serialReader("uid=04112233445566");
		assertEquals(7, reader.rf_card_7uid((byte) 0, uid));
		assertEquals("04112233445566", reader.bytesToHexString(uid, 0, 7));
	}

	@Test
	public void authenticatesWritesAndReadsBlocks() throws Exception {
		Reader reader = serialReader("uid=A1B2C3D4");
		byte[] data = reader.hexStringToBytes("00112233445566778899AABBCCDDEEFF"), read = new byte[16];
		assertEquals(4, reader.rf_card((byte) 1, new byte[4]));
		assertEquals(-29, reader.rf_authentication((byte) 0, (byte) 1, new byte[6]));
		assertTrue(reader.rf_authentication((byte) 0, (byte) 1, KEY) >= 0);
		assertTrue(reader.rf_write((byte) 5, data) >= 0);
		assertTrue(reader.rf_read((byte) 5, read) >= 0);
		assertArrayEquals(data, read);
		// Block 8 lies outside sector 1 (blocks 4 to 7), the only sector authenticated here, so
		// reading it gives -29.
		assertEquals(-29, reader.rf_read((byte) 8, read));
		// A new key A in the trailer: the old one fails, key B still opens the sector.
		assertTrue(reader.rf_write((byte) 7, reader.hexStringToBytes("A0A1A2A3A4A5FF078069FFFFFFFFFFFF")) >= 0);
		assertEquals(-29, reader.rf_authentication((byte) 0, (byte) 1, KEY));
		assertTrue(reader.rf_authentication((byte) 1, (byte) 1, KEY) >= 0);
	}

	@Test
	public void keepsValueBlocks() throws Exception {
		Reader reader = usbReader("uid=A1B2C3D4");
		assertEquals(4, reader.rf_card((byte) 1, new byte[4]));
		assertTrue(reader.rf_authentication((byte) 0, (byte) 2, KEY) >= 0);
		assertTrue(reader.rf_initVal((byte) 8, 100) >= 0);
		assertTrue(reader.rf_increment((byte) 8, 20) >= 0);
		assertTrue(reader.rf_decrement((byte) 8, 5) >= 0);
		// 100 + 20 - 5 = 115; block 9 was never set with rf_initVal, so reading it as a value
		// gives -30.
		assertEquals(115, reader.rf_readVal((byte) 8));
		assertEquals(-30, reader.rf_readVal((byte) 9));
	}

	@Test
	public void haltedCardAnswersOnlyMode1() throws Exception {
		Reader reader = serialReader("uid=A1B2C3D4");
		assertEquals(4, reader.rf_card((byte) 0, new byte[4]));
		assertTrue(reader.rf_halt() >= 0);
		// After rf_halt, a mode 0 request finds no card (-21), while mode 1 still wakes the halted
		// one.
		assertEquals(-21, reader.rf_request((byte) 0));
		assertTrue(reader.rf_request((byte) 1) >= 0);
	}

	@Test
	public void talksToTypeACpuCard() throws Exception {
		Reader reader = usbReader("uid=A1B2C3D4", "ats=0578807002");
		byte[] reply = new byte[64];
		// Return values are reply lengths: 5 ATS bytes first. Then comes a 10-byte reply whose
		// last two bytes, at offsets 8 and 9, are 9000, and then a 2-byte reply holding only 6D00.
		assertEquals(5, reader.CpuCardReset((byte) 0, reply));
		assertEquals("0578807002", reader.bytesToHexString(reply, 0, 5));
		assertEquals(10, reader.CpuCardSendCmd((byte) 0, (byte) 5, reader.hexStringToBytes("0084000008"), reply));
		assertEquals("9000", reader.bytesToHexString(reply, 8, 2));
		assertEquals(2, reader.CpuCardSendCmd((byte) 0, (byte) 5, reader.hexStringToBytes("00B0000008"), reply));
		assertEquals("6D00", reader.bytesToHexString(reply, 0, 2));
		assertTrue(reader.CpuCardClose((byte) 0) >= 0);
	}

	@Test
	public void resetsTypeBCard() throws Exception {
		Reader reader = serialReader("pupi=11223344");
		byte[] reply = new byte[4];
		// Protocol value 2 gets -10 and 1 is taken; after that, the reset puts the pupi bytes at
		// the start of the reply.
		assertEquals(-10, reader.rf_select_protocal((byte) 2));
		assertTrue(reader.rf_select_protocal((byte) 1) >= 0);
		assertTrue(reader.CpuCardReset((byte) 0, reply) >= 0);
		assertEquals("11223344", reader.bytesToHexString(reply, 0, 4));
	}

	@Test
	public void talksToSam() throws Exception {
		Reader reader = usbReader("sam=3B6D00000081");
		byte[] reply = new byte[64], challenge = reader.hexStringToBytes("0084000004");
		assertEquals(-21, reader.CpuCardReset((byte) 2, reply));
		assertEquals(6, reader.CpuCardReset((byte) 1, reply));
		assertEquals("3B6D00000081", reader.bytesToHexString(reply, 0, 6));
		for (int i = 0; i < 2; i++) {
			assertEquals(6, reader.CpuCardSendCmd((byte) 1, (byte) 5, challenge, reply));
			assertEquals("9000", reader.bytesToHexString(reply, 4, 2));
		}
		assertTrue(reader.CpuCardClose((byte) 1) >= 0);
		// Once CpuCardClose ends slot 1, sending to it gets -21, as a reset of slot 2 did before.
		assertEquals(-21, reader.CpuCardSendCmd((byte) 1, (byte) 5, challenge, reply));
	}
}
