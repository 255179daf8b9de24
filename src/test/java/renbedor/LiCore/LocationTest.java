/*
 * Tests location handling through Robolectric's LocationManager shadow. Fixes are simulated per
 * provider and heard by a Recorder callback, and the longitude the back end stub keeps for the
 * current user is read back. The tests cover a one-off fix, automatic updates with a minimum time
 * and distance, enabling and disabling providers, and the geo filter for nearby users.
 */
package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import renbedor.LiCore.communication.LiGeoFilter;
import renbedor.LiJson.LiJSONObject;
import stubs.BackendStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LocationTest extends SdkTest {

	private static final String GPS = LocationManager.GPS_PROVIDER, NETWORK = LocationManager.NETWORK_PROVIDER;

	/** the fixes a callback heard and how many the back end stored */
	static class Recorder implements LiLocationCallback {
		/**
		 * Synchronized and volatile because callbacks may run off the test thread while until
		 * polls these fields.
		 */
		final List<String> fixes = Collections.synchronizedList(new ArrayList<String>());
		volatile int stored = 0;

		public void onLocationChanged(Location location) {
			// Records entries such as "gps 34.78": the provider name, then the longitude.
			fixes.add(location.getProvider() + " " + location.getLongitude());
		}

		public void onComplete() {
			stored++;
		}

		/**
		 * Failures are not recorded, so a failed store shows up as stored never reaching the
		 * awaited count, and until fails.
		 */
		public void onFailure(LiErrorHandler e) {
		}
	}

	/**
	 * JUnit runs SdkTest.freshSdk before this, so each test starts from a fresh SDK with location
	 * permission granted.
	 */
	@Before
	public void allowLocation() {
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	private void fix(String provider, double longitude) {
		Location location = new Location(provider);
		location.setLongitude(longitude);
		// Latitude is fixed, so fixes differ only by provider and longitude. Idling the main
		// looper delivers the fix to listeners before this returns.
		location.setLatitude(32.08);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(provider, location);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private List<LocationRequest> requests(String provider) {
		// The listener registrations the shadow holds for a provider; an empty list means the SDK
		// is not listening to it.
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationRequests(provider);
	}

	private double storedLongitude() throws Exception {
		JSONArray point = BackendStub.find("User", "UserID", Renbedor.getRenbedorUserID()).getJSONArray("UserLocation");
		// UserLocation is stored as an array with the longitude first.
		return point.getDouble(0);
	}

	@Test
	public void aSingleFixReachesTheCallbackThenTheBackEnd() throws Exception {
		assertTrue(start());
		final Recorder single = new Recorder();
		Renbedor.getLocation(single);
		fix(GPS, 34.78);
		until(() -> single.stored == 1);
		assertEquals(Arrays.asList("gps 34.78"), single.fixes);
		assertEquals(34.78, storedLongitude(), 1e-4);
		// The single request is removed after its first fix.
		assertTrue(requests(GPS).isEmpty());

		final Recorder update = new Recorder();
		Renbedor.setLocatoinCallback(update);
		Renbedor.updateLocation();
		fix(NETWORK, 34.79);
		until(() -> update.stored == 1);
		assertEquals(34.79, storedLongitude(), 1e-4);
	}

	@Test
	public void automaticUpdatesUseTheLimitsUntilStopped() throws Exception {
		assertTrue(start());
		final Recorder auto = new Recorder();
		Renbedor.setLocatoinCallback(auto);
		Renbedor.setMinimumDistance(25f);
		Renbedor.setMinimumTime(5000);
		Renbedor.startAutomaticLocationUpdate();
		// Both providers are registered with the 5000 ms interval and the 25 m distance.
		assertEquals(5000, requests(GPS).get(0).getIntervalMillis());
		assertEquals(25f, requests(NETWORK).get(0).getMinUpdateDistanceMeters(), 0);
		fix(GPS, 34.7);
		until(() -> auto.stored == 1);
		assertEquals(34.7, storedLongitude(), 1e-4);
		Renbedor.setMinimumTime(60000);
		// Changing the minimum time while updates run re-registers the providers at once.
		assertEquals(60000, requests(NETWORK).get(0).getIntervalMillis());
		fix(NETWORK, 34.8);
		fix(NETWORK, 34.85);
		// The second network fix comes within the 60000 ms interval of the first and is not heard,
		// so only two fixes are stored.
		until(() -> auto.stored == 2);
		assertEquals(Arrays.asList("gps 34.7", "network 34.8"), auto.fixes);

		Renbedor.stopAutomaticLocationUpdate();
		fix(GPS, 34.9);
		assertEquals(2, auto.fixes.size());
	}

	@Test
	public void updatesComeFromTheEnabledProvidersOnly() throws Exception {
		assertTrue(start());
		Recorder auto = new Recorder();
		Renbedor.setLocatoinCallback(auto);
		Renbedor.DisableGps();
		Renbedor.startAutomaticLocationUpdate();
		fix(GPS, 34.1);
		fix(NETWORK, 34.2);
		// GPS was disabled before starting, so only the network fix is heard.
		assertEquals(Arrays.asList("network 34.2"), auto.fixes);

		Renbedor.EnableGps();
		Renbedor.DisableNetwork();
		// Toggling a provider while updates run adds or removes its registration at once.
		assertEquals(1, requests(GPS).size());
		assertTrue(requests(NETWORK).isEmpty());
		Renbedor.EnableNetwork();
		assertEquals(1, requests(NETWORK).size());
	}

	private static void user(String id, float longitude, float latitude) throws Exception {
		LiCoreManager.datasourceWriter.updateIfExist("User", id,
				new LiJSONObject().put("UserName", id).put("UserLocation", new LiLocation(longitude, latitude)), null);
	}

	@Test
	public void nearbyUsersAreThoseWithinTheRadiusButNotTheCurrentUser() throws Exception {
		assertTrue(start());
		user(Renbedor.getRenbedorUserID(), 0f, 0f);
		// The radius is one degree of arc, about 111.19 km. "near" lies 0.999 degrees away, about
		// 111.08 km, and "far" lies 1.001 degrees away, about 111.31 km. The current user sits at
		// the centre yet is left out.
		user("near", 0f, 0.999f);
		user("far", 0f, 1.001f);
		// one degree of a great circle spans 6371 * pi / 180 km
		Cursor c = LiCoreManager.datasourceReader.getArrayByClassAndParamsArray("User", null, null,
				new LiGeoFilter("UserLocation", 0, 0, 6371 * Math.PI / 180));
		List<String> names = new ArrayList<String>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			names.add(c.getString(c.getColumnIndex("UserName")));
		c.close();
		assertEquals(Arrays.asList("near"), names);
	}
}
