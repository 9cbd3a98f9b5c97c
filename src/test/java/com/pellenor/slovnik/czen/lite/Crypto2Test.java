/*
 * Checks that Crypto2 round-trips a word through a 32-hex-digit ciphertext, decrypts empty input
 * to empty, and converts bytes to lowercase two-digit hex and back, with -1 as ff.
 */
package com.pellenor.slovnik.czen.lite;

import static org.junit.Assert.*;

import org.junit.Test;

public class Crypto2Test {
	@Test
	public void encryptsDecryptsAndConvertsHex() throws Exception {
		String hidden = Crypto2.encrypt("noca&Yawijcadsv5", "slovník");
		assertEquals(32, hidden.length());
		assertEquals("slovník", Crypto2.decrypt("noca&Yawijcadsv5", hidden));
		assertEquals("", Crypto2.decrypt("noca&Yawijcadsv5", ""));
		assertEquals("00ff7f10", Crypto2.bytesToHex(new byte[] {0, -1, 127, 16}));
		assertArrayEquals(new byte[] {0, -1, 127, 16}, Crypto2.hexToBytes("00ff7f10"));
	}
}
