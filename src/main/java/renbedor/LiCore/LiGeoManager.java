/*
 * Wraps the platform LocationManager in one instance created by LiCore's start. Every fix goes to
 * report, which tells the callback first and then sends the location through UpdatedUsersLocation,
 * logging any send error. A single request uses a throwaway listener that unregisters itself on
 * its first fix, while automatic updates register the instance itself with the stored interval and
 * distance.
 */
package renbedor.LiCore;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/** location fixes from the enabled providers, each sent to the callback and to the back end */
public class LiGeoManager extends LiCoreManager implements LocationListener {

	private static final String TAG = LiGeoManager.class.getSimpleName();
	private static LiGeoManager instance;
	private final LocationManager locationManager;
	private LiLocationCallback listener;
	private boolean gps = true, network = true, automatic = false;
	private float mMinDistance = 0;
	private long mMinTimeUpdate = 0;

	private LiGeoManager(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	static void start(Context context) {
		instance = new LiGeoManager(context);
	}

	public static LiGeoManager getInstance() {
		return instance;
	}

	/**
	 * Registers the listener on each enabled provider, delivering on the main looper; minTime is
	 * in milliseconds and minDistance in metres, and with both providers off nothing is
	 * registered.
	 */
	private void request(LocationListener l, long minTime, float minDistance) {
		if (gps)
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, l, Looper.getMainLooper());
		if (network)
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, l, Looper.getMainLooper());
	}

	private static void report(Location location, LiLocationCallback callback) {
		if (callback != null)
			callback.onLocationChanged(location);
		try {
			UpdatedUsersLocation(location, callback);
		} catch (LiErrorHandler e) {
			LiLogger.LogError(TAG, e.getMessage());
		}
	}

	/** the next fix goes to the callback and the back end */
	public void getSingleLocation(final LiLocationCallback callback) {
		request(new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Removing itself before reporting makes the first fix from either provider the
				// only one.
				locationManager.removeUpdates(this);
				report(location, callback);
			}
		}, 0, 0);
	}

	/**
	 * Uses the setListener callback; with none set, the fix is still sent to the back end.
	 */
	public void updateSingleLocation() {
		getSingleLocation(listener);
	}

	public void startAutomaticUpdates() {
		// Removing first drops a provider that was just disabled, since request only adds the
		// enabled ones.
		locationManager.removeUpdates(this);
		automatic = true;
		request(this, mMinTimeUpdate, mMinDistance);
	}

	public void stopAutomaticUpdates() {
		automatic = false;
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		report(location, listener);
	}

	private void providers(boolean gps, boolean network) {
		this.gps = gps;
		this.network = network;
		// Changes apply at once only while automatic updates run; otherwise they wait for the next
		// startAutomaticUpdates.
		if (automatic)
			startAutomaticUpdates();
	}

	public void setEnableGps() { providers(true, network); }
	public void setEnableNetwork() { providers(gps, true); }
	public void setDisableGps() { providers(false, network); }
	public void setDisableNetwork() { providers(gps, false); }
	public void setListener(LiLocationCallback callback) { listener = callback; }
	public void setmMinDistance(float minDistance) { mMinDistance = minDistance; providers(gps, network); }
	public void setmMinTimeUpdate(long minTime) { mMinTimeUpdate = minTime; providers(gps, network); }
}
