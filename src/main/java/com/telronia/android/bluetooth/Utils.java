/*
 * Formats raw frame bytes as text. Masking with 0xff makes negative bytes print as two hex digits.
 */
package com.telronia.android.bluetooth;

/**
 * Byte helpers for the meters' frames.
 */
public class Utils {
	/** The first len bytes as upper-case hex pairs joined by spaces, e.g. "4F 02 FF". */
	public static String stringToHex(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		// len must not exceed data.length, and a len of 0 or less gives an empty string.
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}
}
