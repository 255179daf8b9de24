/*
 * LiGeoManager calls onLocationChanged before sending each fix, so it runs even if sending fails.
 */
package renbedor.LiCore;

import android.location.Location;

import renbedor.LiCore.communication.LiCallback;

/** hears each location fix, then onComplete once the back end stored it */
public interface LiLocationCallback extends LiCallback {

	void onLocationChanged(Location location);
}
