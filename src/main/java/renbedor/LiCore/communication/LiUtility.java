/*
 * Great-circle helpers that turn degrees into radians and a kilometre distance into a cosine.
 */
package renbedor.LiCore.communication;

public class LiUtility {

	public static final double EARTH_RADIUS_KM = 6371.0;

	public static double deg2rad(double deg) {
		return deg * Math.PI / 180.0;
	}

	/** the cosine of the central angle that km spans on the earth */
	public static double convertKmToPartialDistance(double km) {
		// Example: 6371 km gives cos(1), about 0.54.
		return Math.cos(km / EARTH_RADIUS_KM);
	}
}
