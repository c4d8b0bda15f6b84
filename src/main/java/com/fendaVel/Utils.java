package com.fendaVel;

public class Utils {
	/**
	 * Turns hex text such as "0A1bFF" into its bytes, two digits a byte.
	 */
	public static byte[] hexStringToBytes(String hexString) {
		// An odd length drops the last digit: "ABC" gives one byte, 0xAB.
		byte[] data = new byte[hexString.length() / 2] ;
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte)Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16) ;
		}
		return data ;
	}

	/**
	 * Writes count bytes of src from start as upper-case hex text.
	 */
	public static String bytesToHexString(byte[] src, int start, int count) {
		StringBuilder sb = new StringBuilder() ;
		for (int i = start; i < start + count; i++) {
			// %02X prints a negative byte unsigned, so -1 gives "FF".
			sb.append(String.format("%02X", src[i])) ;
		}
		return sb.toString() ;
	}
}
