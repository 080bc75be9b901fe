package com.quararex.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * CryptUtil <br>
 * 摘要与加密工具
 */
public class CryptUtil {

	private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();
	private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

	/**
	 * @return the MD5 of the UTF-8 bytes of str as 32 lowercase hex digits
	 */
	public static String md5String(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(str.getBytes("UTF-8")), HEX_LOWER);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts the UTF-8 bytes of plain with 3DES (DESede/ECB/PKCS5Padding); the first 24
	 * UTF-8 bytes of key are the key. Returns the cipher text as uppercase hex.
	 */
	public static String tripleDesString(String plain, String key) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
			SecretKey secret = factory.generateSecret(new DESedeKeySpec(key.getBytes("UTF-8")));
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secret);
			return toHex(cipher.doFinal(plain.getBytes("UTF-8")), HEX_UPPER);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes, char[] digits) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[i * 2] = digits[(bytes[i] >> 4) & 0x0f];
			out[i * 2 + 1] = digits[bytes[i] & 0x0f];
		}
		return new String(out);
	}
}
