/*
 * Hashes the UTF-8 bytes of text with MD5 and writes the 16-byte digest as 32 lower-case hex
 * characters.
 */
package com.elrazo.http.connector.parity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MerchantMD5
{
	/** lower-case hex MD5 of the UTF-8 bytes of text */
	public static String MD5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// The mask and %02x give two digits per byte, for example 0x0a gives "0a".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
