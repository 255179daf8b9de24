/*
 * Hashes payload text by passing it through LiCryptography.MD5 and then HashSHA1, and any failure
 * yields the empty string.
 */
package renbedor.kit.IAP;

import renbedor.LiCore.LiCryptography;

public class LiSecurity {

	/** the keyed hash of a purchase payload; empty when it can't be made */
	public static String generateHash(String text) {
		try {
			return LiCryptography.HashSHA1(LiCryptography.MD5(text));
		} catch (Exception e) {
			return "";
		}
	}
}
