/*
 * Holds process-wide settings in statics: a Properties set loaded once when the class is first
 * used and read by the getters, and the application id, which is set at SDK start and read when
 * hashing and when building every request body.
 */
package com.renbedor.RenbedorManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** the SDK's settings: renbedor.properties on the class path, and the application id given at start */
public class LiConfig {

	private static final String SDK_VERSION = "2.0";
	private static final Properties props = new Properties();
	private static String applicationId;

	static {
		// A missing resource leaves props empty, so getServer and getGoogleGCM return null and
		// isEnablePush returns false.
		InputStream in = LiConfig.class.getClassLoader().getResourceAsStream("renbedor.properties");
		try {
			if (in != null) {
				props.load(in);
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getApplicationId() {
		return applicationId;
	}

	public static void setApplicationId(String id) {
		applicationId = id;
	}

	public static String getServer() {
		return props.getProperty("server");
	}

	public static boolean isEnablePush() {
		return Boolean.parseBoolean(props.getProperty("enablePush"));
	}

	public static String getGoogleGCM() {
		return props.getProperty("googleGCM");
	}

	public static String getSDKVersion() {
		return SDK_VERSION;
	}
}
