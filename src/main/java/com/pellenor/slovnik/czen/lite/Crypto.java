package com.pellenor.slovnik.czen.lite;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	public static String decrypt(String seed, String encrypted) throws Exception {
		// Set up secret key spec for AES decryption, the 128 bit key is the MD5 digest of the seed
		Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(seed.getBytes()), "AES");
		aesCipher.init(Cipher.DECRYPT_MODE, secretKey);
		// the padding check throws on a wrong key or on data of the other version
		byte[] dresult = aesCipher.doFinal(Crypto2.hexToBytes(encrypted));
		return new String(dresult);
	}
}
