/*
 * Returns lowercase hex digests: MD5 of the UTF-8 text, and HMAC-SHA1 keyed by the application id,
 * which fails with REQUEST_FAILED until LiConfig has an id. MD5 yields 32 hex characters and
 * HMAC-SHA1 yields 40.
 */
package renbedor.LiCore;

import com.renbedor.RenbedorManager.LiConfig;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LiCryptography {

	public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
	}

	/** HMAC-SHA1 of the text, keyed by the application id */
	public static String HashSHA1(String text) throws LiErrorHandler, InvalidKeyException,
			NoSuchAlgorithmException, UnsupportedEncodingException {
		String key = LiConfig.getApplicationId();
		if (key == null)
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.REQUEST_FAILED, "No application id", null);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		return hex(mac.doFinal(text.getBytes("UTF-8")));
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
