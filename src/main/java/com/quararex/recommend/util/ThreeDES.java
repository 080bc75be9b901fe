package com.quararex.recommend.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (DESede, ECB, PKCS5 padding) with a 24-byte key, and hex text for the result.
 */
public class ThreeDES {

	/**
	 * Returns null if the key is not a valid DESede key.
	 */
	public static byte[] encrypt(byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Two upper-case hex digits per byte, e.g. {0x0a, (byte) 0xff} gives "0AFF".
	 */
	public static String byte2hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			String strHex = Integer.toHexString(b & 0xff);
			if (strHex.length() == 1) {
				sb.append('0');
			}
			sb.append(strHex);
		}
		return sb.toString().toUpperCase();
	}
}
