/*
 * Starts the SDK and hooks the app lifecycle: initializeLiCore fills the inherited statics
 * (context, key, device id, database, user id, push token), registers a LiCore instance for
 * connectivity broadcasts, starts the push, location and billing helpers, then finishes on a new
 * thread. That thread registers the device, loads settings, profile, user, store and promotions,
 * and calls LiInitCallBack.onComplete from that same thread. The lifecycle hooks open and close
 * AnAction sessions, and onDestroy undoes the setup.
 */
package renbedor.LiCore;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import renbedor.LiCore.Push.LiPushManager;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.LiIAPmanager;

import com.renbedor.RenbedorManager.LiConfig;

import java.util.UUID;

/** the SDK's start, connectivity receiver and lifecycle */
public class LiCore extends LiCoreManager {

	private static final String TAG = LiCore.class.getSimpleName();
	private static final String SP_DEVICE_UID = "DeviceUID";
	private static LiCore liCore;

	public static LiCore getLiCore() {
		return liCore;
	}

	public static void isOnline(boolean online) {
		isOnline = online;
	}

	static void initializeLiCore(Context context, String key) throws LiErrorHandler {
		// The application context outlives the activity passed in, so the statics do not keep that
		// activity alive.
		cont = context.getApplicationContext();
		RENBEDOR_APPLICATION_KEY = key;
		LiConfig.setApplicationId(key);
		deviceUID = Settings.Secure.getString(cont.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Falls back from ANDROID_ID to a stored id, then to a new random UUID that is stored, so
		// later starts reuse the same id.
		if (deviceUID == null) {
			deviceUID = sharedPrefrences.getStringValueFromSharedPref(SP_DEVICE_UID);
			if (deviceUID == null) {
				deviceUID = UUID.randomUUID().toString();
				sharedPrefrences.putStringValueToSharedPref(SP_DEVICE_UID, deviceUID);
			}
		}
		// One manager serves reads and writes; it is opened here, before LoadUserProfileLocaly and
		// the background thread use it.
		datasourceWriter = datasourceReader = new LiCoreDBmanager(cont);
		datasourceWriter.openWritable();
		dbInitialized = true;
		currentUser.UserID = sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getSpRenbedorUserId());
		C2DM_ID = sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getDeviceToken());
		LoadUserProfileLocaly();
		liCore = new LiCore();
		cont.registerReceiver(liCore, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		NetworkInfo network = ((ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network at start counts as offline.
		isOnline(network != null && network.isConnected());
		LiPushManager.listen(cont);
		LiGeoManager.start(cont);
		LiIAPmanager.start(cont);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The second argument is true until the device-registered preference is set,
					// because a missing boolean reads false.
					RegisterDevice(false, !sharedPrefrences.getBoolValueFromSharedPref(LiRequestConst.getSpDeviceDidRegistered()));
				} catch (LiErrorHandler e) {
					LiLogger.LogError(TAG, e.getMessage());
				}
				// If registration left isInitialized false, nothing more loads and the init
				// callback is never called.
				if (!isInitialized)
					return;
				GetProfileSettings();
				getProfileData();
				LiObjRequest.loadCurrentUser(currentUser.UserID);
				try {
					LiIAPmanager.InitStore();
					LiJSONArray promotions = LiObjRequest.getObjects("Promotion", null, null);
					// A null list from a failed request skips the loop; each promotion is written
					// with updateIfExist under its PromotionID.
					for (int i = 0; promotions != null && i < promotions.length(); i++) {
						LiJSONObject promotion = promotions.getJSONObject(i);
						datasourceWriter.updateIfExist("Promotion", promotion.getString("PromotionID"), promotion, null);
					}
				} catch (LiErrorHandler | LiJSONException e) {
					LiLogger.LogError(TAG, e.getMessage());
				}
				DeleteOldPromotion();
				if (LiInitCallBack != null)
					LiInitCallBack.onComplete();
			}
		}).start();
	}

	public static void onStart(Context context) {
		AnAction.startSession();
	}

	public static void onResume(Context context) {
		AnAction.startSession();
	}

	public static void onPause() {
		AnAction.endSession();
	}

	public static void onStop() {
		AnAction.endSession();
	}

	/** stops location updates, unbinds billing, releases the receivers and closes the database */
	public static void onDestroy() {
		if (LiGeoManager.getInstance() != null)
			LiGeoManager.getInstance().stopAutomaticUpdates();
		IAP.unBindBillingService();
		cont.unregisterReceiver(liCore);
		LiPushManager.release(cont);
		LiCoreDBmanager.close();
		dbInitialized = false;
	}
}
