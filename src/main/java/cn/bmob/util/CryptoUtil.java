package cn.bmob.util;

import android.util.Base64;

/**
 * The protocol's encoding of the init handshake and ad data: plain Base64, which the backend
 * mirrors.
 */
public class CryptoUtil {

	public static String encrypt(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decrypt(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
