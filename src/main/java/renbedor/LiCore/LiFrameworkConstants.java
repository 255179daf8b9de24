/*
 * String keys for a device's brand, manufacturer, model, release and user; each value is the last
 * part of its constant's name.
 */
package renbedor.LiCore;

public class LiFrameworkConstants {
	public static final String DEVICE_REGISTRATION_BRAND = "BRAND";
	public static final String DEVICE_REGISTRATION_MANUFACTURER = "MANUFACTURER";
	public static final String DEVICE_REGISTRATION_MODEL = "MODEL";
	public static final String DEVICE_REGISTRATION_RELEASE = "RELEASE";
	public static final String DEVICE_REGISTRATION_USER = "USER";
}
