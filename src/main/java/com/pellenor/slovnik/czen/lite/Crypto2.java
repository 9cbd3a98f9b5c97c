package com.pellenor.slovnik.czen.lite;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto2 {
	public static String encrypt(String seed, String cleartext) throws Exception {
		// Set up secret key spec for AES encryption with a fixed IV
		Cipher aesCipher = Cipher.getInstance("AES/CBC/NoPadding");
		SecretKeySpec secretKey = new SecretKeySpec(seed.getBytes(), "AES");
		IvParameterSpec initVector = new IvParameterSpec("fedcba9876543210".getBytes());
		aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, initVector);
		byte[] result = aesCipher.doFinal(Crypto2.padWithZeros(cleartext.getBytes()));
		return bytesToHex(result);
	}
	
	public static String decrypt(String seed, String encrypted) throws Exception {
		String result = "";
		if (encrypted.length() == 0) return result;
		// Set up secret key spec for AES decryption with a fixed IV
		Cipher aesCipher = Cipher.getInstance("AES/CBC/NoPadding");
		SecretKeySpec secretKey = new SecretKeySpec(seed.getBytes(), "AES");
		IvParameterSpec initVector = new IvParameterSpec("fedcba9876543210".getBytes());
		aesCipher.init(Cipher.DECRYPT_MODE, secretKey, initVector);
		byte[] dresult = aesCipher.doFinal(Crypto2.hexToBytes(encrypted));
		return new String(dresult).trim();
	}
	
	/** Convert hex strings into bytes. */
	public static byte[] hexToBytes(String str) {
		if (str == null || str.length() < 2) return null;
		byte[] buffer = new byte[str.length() / 2];
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = (byte) Integer.parseInt(str.substring(i*2, i*2+2), 16);
		return buffer;
	}

	/** Convert bytes into a hex string. */
	public static String bytesToHex(byte[] data) {
		if (data == null) return null;
		String str = "";
		int i, len = data.length;
		for (i = 0; i < len; ++i)
			str += ((data[i] & 0xFF) < 0x10 ? "0" : "") + Integer.toHexString(data[i] & 0xFF);
		return str;
	}
	
	private static byte[] padWithZeros(byte[] clearText) {
		int padAmount = clearText.length % 16;
		byte[] result = clearText;
		if (padAmount > 0) {
			result = new byte[clearText.length + (16 - padAmount)]; // buffer with zeros
			// copy clearText to the beginning of the buffer
			System.arraycopy(clearText, 0, result, 0, clearText.length);
		}
		return result;
	}
}
