/*
 * Checks Reader's calls for ID, SAM ID, magnetic, social-security and bank cards, each returning
 * its fields as text. It also checks that these calls throw an Exception carrying GetErrMessage's
 * text when the card file lacks the data.
 */
package com.fendaVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class IdAndOtherCardTest extends ReaderFixture {
	/**
	 * ID card lines shared by two tests; the photo line is added only where the read should
	 * succeed.
	 */
	private static final String ID_NAME = "id.name=张三", ID_FIELDS = "id.sex=男\nid.nation=汉\nid.number=110101199001011234\n"
			+ "id.birthday=19900101\nid.address=北京市东城区\nid.department=北京市公安局\nid.expiry=20200101-20400101";

	@Test
	public void readsIdCardAndItsPhoto() throws Exception {
		Reader reader = usbReader(ID_NAME, ID_FIELDS, "id.photo=574C5401");
		// Fields come back in card-file order, joined by '|'. The read also writes id.wlt, holding
		// the photo bytes as given, and id.bmp, 102 pixels wide, to the app's files directory.
		assertEquals("张三|男|汉|110101199001011234|19900101|北京市东城区|北京市公安局|20200101-20400101", reader.hc_ID_Read());
		File files = context.getFilesDir();
		assertArrayEquals(reader.hexStringToBytes("574C5401"), Files.readAllBytes(new File(files, "id.wlt").toPath()));
		assertEquals(102, ImageIO.read(new File(files, "id.bmp")).getWidth());
	}

	@Test
	public void readsSamId() throws Exception {
		Reader reader = serialReader("samid=05.01-20101101-0012345678-1234567890");
		byte[] samId = new byte[64];
		assertEquals(36, reader.hc_GetSAMID(samId));
		assertEquals("05.01-20101101-0012345678-1234567890", new String(samId, 0, 36));
	}

	@Test
	public void readsMagneticCard() throws Exception {
		Reader reader = usbReader("track1=%B6225880137000000^ZHANG/SAN^2512?", "track2=6225880137000000=2512");
		// Mode 5 returns both tracks, each followed by '|', which leaves the last field empty.
		assertEquals("%B6225880137000000^ZHANG/SAN^2512?|6225880137000000=2512|", reader.read_magnetic_card((byte) 5));
	}

	@Test
	public void readsSocialSecurityCard() throws Exception {
		Reader reader = serialReader("ss.cardno=A12345678", "ss.name=李四", "ss.sex=女", "ss.nation=汉", "ss.id=110101199001011234", "ss.birth=19900101");
		assertEquals("A12345678|李四|女|汉|110101199001011234|19900101", reader.hcReadSSCardInfo());
	}

	@Test
	public void readsBankCardNumber() throws Exception {
		assertEquals("6222020200112233445", usbReader("bankno=6222020200112233445").hcReadBankCardNo());
	}

	@Test
	public void missingCardsThrowTheirErrorText() throws Exception {
		Reader reader = serialReader(ID_NAME, ID_FIELDS);
		// The card file has ID text but no photo, no tracks and no bank number. Each read throws
		// with the message that GetErrMessage gives for -43, -14 and -21 in turn.
		assertEquals(reader.GetErrMessage((short) -43), assertThrows(Exception.class, reader::hc_ID_Read).getMessage());
		assertEquals(reader.GetErrMessage((short) -14), assertThrows(Exception.class, () -> reader.read_magnetic_card((byte) 5)).getMessage());
		assertEquals(reader.GetErrMessage((short) -21), assertThrows(Exception.class, reader::hcReadBankCardNo).getMessage());
	}
}
