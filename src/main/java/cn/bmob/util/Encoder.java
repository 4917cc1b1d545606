package cn.bmob.util;

import java.nio.charset.StandardCharsets;

/**
 * The protocol's encoding of the app signature: the UTF-8 bytes as lower-case hex ("" for none).
 */
public class Encoder {

	public static String encode(String text) {
		StringBuilder sb = new StringBuilder();
		if (text != null) {
			for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
				sb.append(String.format("%02x", b & 0xff));
			}
		}
		return sb.toString();
	}
}
