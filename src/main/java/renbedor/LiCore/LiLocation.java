/*
 * Two-element JSON array, longitude at index 0 and latitude at index 1.
 */
package renbedor.LiCore;

import renbedor.LiJson.LiJSONArray;

/** a geo point as it travels: [longitude, latitude] */
public class LiLocation extends LiJSONArray {

	public LiLocation(float longitude, float latitude) {
		put((Object) longitude);
		put((Object) latitude);
	}
}
