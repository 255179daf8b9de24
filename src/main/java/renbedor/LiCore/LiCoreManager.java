/*
 * Holds the SDK core's shared static state and helpers for the public facade. It builds the
 * device-information payload, signs request JSON, registers or updates the device with the server,
 * retries failed registration and fetches profile data. As a connectivity BroadcastReceiver it
 * records whether the device is online. Once the SDK is initialized, it replays work stored while
 * offline: general actions, User actions, in-app purchase actions and file uploads, each on its
 * own background thread. All fields are static, so every subclass and every thread shares one copy
 * of flags such as isRegistered and isInitialized, the push id C2DM_ID and currentUser. A
 * successful registration sets both flags and writes registration markers and the server user id
 * to shared preferences.
 */
package renbedor.LiCore;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;

import renbedor.LiCore.communication.LiFilters;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiQuery;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.FaceBook.LiFBmanager;
import renbedor.kit.IAP.IAP;
import renbedor.kit.Social.LiInitializerCallbacks;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;
import com.renbedor.User.UserData;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class LiCoreManager extends BroadcastReceiver {

	private static String TAG = LiCoreManager.class.getSimpleName();
	/**
	 * Persists the device token, the registration markers, the server user id and the stored
	 * profile map across launches.
	 */
	protected static LiSharedPrefrences sharedPrefrences = new LiSharedPrefrences();
	/**
	 * Push registration id. A null or empty value means not registered to GCM.
	 * AddDeviceInformationToRequest refills it from shared preferences when it is missing.
	 */
	protected static String C2DM_ID = null;
	protected static boolean isRegistered = false;// check if one has registered
	protected static boolean isInitialized = false;
	protected static boolean isProcessing = false;
	public static boolean isOnline = false;
	protected static boolean isFirstSessionForDay = false;
	protected static boolean isTablet = false;
	protected static String localized = "";
	protected static boolean isDevelopmentMode = false;
	/**
	 * Receives onFailure once, only after registration attempts run out; the notified flag keeps
	 * it from firing again.
	 */
	protected static LiObjRequest.LiCallbackInitialize LiInitCallBack; // callback defines
															// initialization
															// status
	protected static boolean dbInitialized = false;
	protected static LiCoreDBmanager datasourceWriter; // access LiDB
														// application to
														// utilize local
														// database(sql lite)
	protected static LiCoreDBmanager datasourceReader; // access LiDB
														// application to
														// utilize local
														// database(sql lite)
	protected static String mSessionUdid = "";
	/**
	 * Decremented on every failure reported to registerCallBack. While it stays above zero another
	 * synchronous registration is sent. At zero the init callback gets a communication error
	 * instead. Nothing shown here resets it.
	 */
	protected static int Registerattempts = 3; // Max no. of registration
												// attempts in case of failure
	protected static String RENBEDOR_APPLICATION_KEY = null;
	/**
	 * Platform code sent in both the register and the update device payloads.
	 */
	protected static final int ANDROID_PLATFORM = 2;
	protected static int FRAMEWORK_VERSION = 2;
	protected static String serverVersion = "V2.0";
	static String deviceUID = "";
	protected static boolean allowInternetConnection = false; 
	protected static boolean notified = false;
	protected static boolean lodaing = false;
	protected static boolean serviceUp = false;
	public static boolean RENBEDOR_DEBUG = false;
	
	private static String deviceSize;
	public static final boolean FROM_SERVER = false;
	public static final boolean LOCALY = true;

	protected static String getDeviceSize()
	{
		return deviceSize;
	}
	
	protected static boolean isTablet()
	{
		return isTablet;
	}
	
	protected static String getLocalized()
	{
		return localized;
	}
	/**
	 * Evaluated once at class load by comparing the device brand with "generic".
	 */
	protected static boolean inEmulator = "generic".equals(Build.BRAND);
	
	protected static String S3_ACCESS_KEY ="";
	protected static String S3_SECRET_KEY ="";
	protected static String S3_SESSION_TOKEN ="";
	/**
	 * Callbacks accumulate for the process lifetime. addLiCallBackLogout never checks for an
	 * existing entry, so adding the same callback twice keeps both.
	 */
	protected static List<LiInitializerCallbacks.LiCallBackLogout> mLogoutCallBackLists = new ArrayList<LiInitializerCallbacks.LiCallBackLogout>();
	protected static void addLiCallBackLogout(LiInitializerCallbacks.LiCallBackLogout cb)
	{
		mLogoutCallBackLists.add(cb);
	}
	
	// user's information that used in regards of this SDK
	protected static User currentUser = new User(); // user data
	protected static ProfileData userProfileData;
	protected static Context cont;

	// component responsible for facebook actions
	protected static LiFBmanager fbManager;
	
	private static boolean looper = false;

	// crypto methods

	protected static String GetSignature(LiJSONObject data) {
		String signature = "";
		try {

			String request = data.toString();
			String md5 = LiCryptography.MD5(request);
			signature = LiCryptography.HashSHA1(md5);

		} catch (LiErrorHandler e) {

		} catch (InvalidKeyException e) {

		} catch (NoSuchAlgorithmException e) {

		} catch (UnsupportedEncodingException e) {

		}

		return signature;
	}
	
	/**
	 * Gathers Build fields into a map keyed by framework constants. When cont is null it returns
	 * early, so the map has no user entry and map.get for it yields null. With the accounts
	 * permission, every account name is prefixed with '&': accounts "a" and "b" give "&a&b".
	 * Without the permission the user entry is empty.
	 */
	private static Map<String, String> GetDeviceInformation() {

		String user = "";
		String brand = Build.BRAND;
		String man = Build.MANUFACTURER;
		String model = Build.MODEL;
		String release = Build.VERSION.RELEASE;
		String codeName = Build.VERSION.CODENAME;
		String incremental = Build.VERSION.INCREMENTAL;
		String SDK = Build.VERSION.SDK;
		Map<String, String> map = new HashMap<String, String>();
		map.put(LiFrameworkConstants.DEVICE_REGISTRATION_BRAND, brand);
		map.put(LiFrameworkConstants.DEVICE_REGISTRATION_MANUFACTURER, man);
		map.put(LiFrameworkConstants.DEVICE_REGISTRATION_MODEL, model);
		map.put(LiFrameworkConstants.DEVICE_REGISTRATION_RELEASE, release);
		map.put("CODENAME", codeName);
		map.put("INCREMENTAL", incremental);
		map.put("SDK", SDK);
		if (cont == null) {
			LiLogger.LogWarning(TAG + "Renbedor service wasn't initialized",
					"use: SDKmanager.initialize(this)");
			return map;
		}
		// the account names of the device are joined with '&' as the user name
		if (cont.checkCallingOrSelfPermission("android.permission.GET_ACCOUNTS") == PackageManager.PERMISSION_GRANTED) {
			for (Account account : AccountManager.get(cont).getAccounts()) {
				user = user + "&" + account.name;
			}
		}
		map.put(LiFrameworkConstants.DEVICE_REGISTRATION_USER, user);
		return map;

	}
	
	/**
	 * Produces the device object sent with REGISTER_DEVICE. A JSON error is printed and the partly
	 * filled object is still returned. The device name may be null when no context was set.
	 */
	protected static LiJSONObject AddDeviceInformationToRequest()
			throws LiErrorHandler {

		Map<String, String> map = GetDeviceInformation();

		LiJSONObject deviceObject = new LiJSONObject();

		try {
			deviceObject.put(LiObjRequest.getDeviceName(),
					map.get(LiFrameworkConstants.DEVICE_REGISTRATION_USER));
			deviceObject.put(LiObjRequest.getDeviceUdid(), LiCore.deviceUID);
			deviceObject.put(LiObjRequest.getDeviceSendPush(),
					LiConfig.isEnablePush());
			deviceObject.put(LiObjRequest.getDeviceSystemVersion(),
					map.get(LiFrameworkConstants.DEVICE_REGISTRATION_RELEASE));
			deviceObject.put(LiObjRequest.getDevicePlatform(), ANDROID_PLATFORM);
			deviceObject
					.put(LiObjRequest.getDeviceSdkVersion(), LiConfig.getSDKVersion());
			deviceObject.put(LiObjRequest.getDeviceFrameworkVersion(),
					FRAMEWORK_VERSION);
			String lng = Locale.getDefault().getLanguage();
			deviceObject.put(LiObjRequest.getDeviceLanguage(), lng);
			
			// without a current token the stored device token is sent
			if (C2DM_ID !=null && !C2DM_ID.isEmpty() )
				deviceObject.put(LiRequestConst.getDeviceToken(), C2DM_ID);
			else {
				// Side effect: the stored token is copied back into C2DM_ID, so later requests
				// reuse it. A null preference is sent as an empty string.
				C2DM_ID = sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getDeviceToken());
				deviceObject.put(LiRequestConst.getDeviceToken(), (C2DM_ID != null) ? C2DM_ID :""); }
		} catch (LiJSONException e) {
			e.printStackTrace();
		}
		return deviceObject;
	}

	// sends the actions and files that were stored while offline
	protected static void returnToOnline() 
	{
		// Starts four independent jobs with no ordering between them: unsent general actions,
		// unsent User actions, IAP actions, and file uploads through a single-thread executor.
		Runnable runnable;
		runnable = new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					// Counts first, so an empty replay request is never sent.
					int numberOfActions = LiCore.datasourceReader.countunSentAction(false, null);
					if (numberOfActions > 0) 
					{
						LiObjRequest req = new LiObjRequest();
						req.setAction(LiRequestConst.RequestAction.RETURN_TO_ONTLINE);
						req.setRequestValues(req.BuildWriteRequest());
						
						req.makeConnection();
					}
				} catch (LiErrorHandler e) {							
					e.printStackTrace();
				} catch (LiJSONException e) {
					e.printStackTrace();
				}

			}
		};
		new Thread(runnable).start();
		
		runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Same replay as above, but limited to stored actions for the User class, and
					// the request is tagged with that class name.
					int numberOfActions = LiCore.datasourceReader.countunSentAction(true, "User");
					if (numberOfActions > 0) {
						LiObjRequest req = new LiObjRequest();
						req.setAction(LiRequestConst.RequestAction.RETURN_TO_ONTLINE);
						req.setClassName("User");
						req.setRequestValues(req.BuildWriteRequest());
							req.makeConnection(); 
					}
				} catch (LiErrorHandler e) {
					e.printStackTrace();
				} catch (LiJSONException e) {
					e.printStackTrace();
				}

			}
		};
		new Thread(runnable).start(); 
		
		runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Failures are only logged, so the other replay jobs are not affected.
					IAP.sendActions(false);
				} catch (LiErrorHandler e) {
					
					LiLogger.LogError("IAP - onReturnToOnline","Failed to send IAP offline action "+e.getMessage());
				}

			}
			};
		new Thread(runnable).start();
		
		// A single thread uploads stored files one after another. shutdown lets the queued task
		// finish and then releases the thread.
		ExecutorService executor = Executors.newFixedThreadPool(1);
		Runnable uploadFiles = new Runnable() {

			@Override
			public void run() {
				Cursor c = null;
				try {
				LiObjRequest req = new LiObjRequest();
				// The cursor holds unsent file actions looked up by the new request's id. Column 3
				// is the class name, column 4 the record id and column 5 JSON data carrying the
				// field name and file path.
				c = datasourceReader.getUnSentFileAction(req.requestID);
				c.moveToFirst();
				while(!c.isAfterLast()) {
					String className =c.getString(3);
					String recordId=c.getString(4);
					String data =c.getString(5);	
					LiJSONObject jdata =new LiJSONObject(data);
					String fieldName=jdata.getString(LiCoreDBmanager.FieldName);
					String filePath=jdata.getString(LiCoreDBmanager.FIlePath);
					// Rows with an empty or "null" value are skipped. Both branches advance the
					// cursor, so the loop always reaches the end. The same req object is reused
					// and its fields are overwritten for each row.
					if(!"null".equals(className) && !"".equals(className) && !"".equals(recordId) && recordId!=null && !"null".equals(data) && !"".equals(data) && !fieldName.isEmpty() && !filePath.isEmpty() && fieldName!="" && filePath!="") {
							req.setClassName(className);
							req.setRecordID(recordId);
							req.setFilePath(filePath);   
							req.setFileFieldName(fieldName);
							req.setAction(LiRequestConst.RequestAction.UPLOAD_FILE);
							// The upload is prepared on the request before its connection is made.
							LiObjRequest.HandleUploadFile(req);
							req.makeConnection();
							c.moveToNext();
					}  
					else
						c.moveToNext();
				}
				} catch (LiErrorHandler e) {
					e.printStackTrace();
				} catch (LiJSONException e) {
					e.printStackTrace();
				} finally {
					if (c != null)
						c.close();
				}
			}
		};	
		FutureTask<?> uploadTask = new FutureTask(uploadFiles, null);
		executor.execute(uploadTask);
		executor.shutdown();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The extra defaults to false, so a broadcast without it is treated as connected.
		boolean notConnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		LiCore.isOnline(!notConnected);
		if (!notConnected) {
			// Replay and analytics run only after initialization, because before that the database
			// readers and user id may not be set.
			if(LiCore.isInitialized)
				returnToOnline();
			if(LiCore.isInitialized)
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Analytics are sent on a separate thread, in parallel with the replay
						// jobs.
						AnAction.SendAnalytics();
					}
				}).start();
		}

	}

	public void onReturnToOnline() {
		returnToOnline();
	}

	/**
	 * Device Registration Request<br>
	 * Sends device data to the server and gets the response for success or failure<br>
	 * 
	 * <b>NOTE!!!</b><br>
	 * send registration request synchronously as needed<br>
	 * as long as user didn't properly registered]<br>
	 * this request need to be called synchronously<br>
	 * 
	 * @throws LiErrorHandler
	 */
	protected static LiRequestConst.LiObjResponse RegisterDevice(boolean Async, boolean isRegister) throws LiErrorHandler {
		// A response is returned only for a synchronous, successful registration. Every other path
		// (an async call, an update, or a failure) clears isRegistered and returns null.
		LiRequestConst.LiObjResponse register = null;
		LiObjRequest request = new LiObjRequest();
		if (isRegister) {
			// registers the device with its full device information
			LiLogger.LogInfo(TAG, "REGISTRATING DEVICE");
			request.setAction(LiRequestConst.RequestAction.REGISTER_DEVICE);
			// Registration replaces the parameters with the full device object. An update sends
			// only the user id and the platform.
			request.setParametersArrayValue(AddDeviceInformationToRequest());
			LiLogger.LogDebug("Device ID Register Request", LiCore.deviceUID);
		} else {
			LiLogger.LogInfo(TAG, "UPDATING DEVICE");
			request.setAction(LiRequestConst.RequestAction.UPDATE_DEVICE);
			request.addParametersArrayValue(LiCoreDBBuilder.COL_ID,
					currentUser.UserID);
			request.addParametersArrayValue(LiObjRequest.getDevicePlatform(),
					ANDROID_PLATFORM);
		}
		request.setClassName("User");
		// The token is added on both paths. C2DM_ID is used exactly as currently held and may be
		// null here.
		request.addParametersArrayValue(LiObjRequest.getDeviceToken(), C2DM_ID);
		// send Register device asynchronously or synchronously as requested
		if (Async) {
			request.startASync();
		} else {
			register = request.startSync();
			if (register.LiRespType == LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL && isRegister) {
				isRegistered = true;
				isInitialized = true;
				sharedPrefrences.putBoolValueToSharedPref(
						LiRequestConst.isNotFirstRegistration(), true);
				sharedPrefrences.putBoolValueToSharedPref(
						LiRequestConst.getSpDeviceDidRegistered(), true);
				sharedPrefrences.putStringValueToSharedPref(
						LiRequestConst.getSpRenbedorUserId(), register.newObjID);
				LiLogger.Log("INITIALIZE",
						"************************         SERVICE UP        ************************");
				return register;

			}
		}
		isRegistered = false;
		return null;
	}

	/**
	 * Callback for register device operation for success or failure
	 */
	protected static LiInitializerCallbacks.RegisterDeviceCallBack registerCallBack = new LiInitializerCallbacks.RegisterDeviceCallBack() {

		@Override
		public void onSuccessfullResponse(LiRequestConst.LiObjResponse data) {

			if (data != null) {
				isRegistered = true;
				isInitialized = true;
				sharedPrefrences.putBoolValueToSharedPref(
						LiRequestConst.getSpDeviceDidRegistered(), true);
				 sharedPrefrences.putStringValueToSharedPref(
						 LiRequestConst.getSpRenbedorUserId(),data.newObjID);
				getProfileData(null);
				LiLogger.Log("INITIALIZE",
						"************************         SERVICE UP        ************************");
			}
		}

		@Override
		/**
		 * device registration failed or error accrued 
		 * @param data response describing the exception that occurred
		 */
		public void onFailureResponse(LiRequestConst.LiObjResponse data) {
			try {
				// Waits 200 ms before counting the failure and possibly retrying.
				Thread.sleep(200);
			} catch (InterruptedException e) {

			}
			isInitialized = false;
			LiLogger.LogInfo(TAG + " Register Device",
					"Failure " + data.exception.getMessage());
			 Registerattempts--;
			if (Registerattempts > 0) {
				try {
					RegisterDevice(false, true);
				} catch (LiErrorHandler e) {
					e.printStackTrace();
				}
			} else if (LiInitCallBack != null) {
				// Guarantees the initialization failure is reported only once per process.
				if (!notified) {
					notified = true;
					LiInitCallBack
							.onFailure(new LiErrorHandler(
									LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR,
									"No Connection to Renbedor Server\nCan't Register Device",
									null));
				}
			}
		}
	};

	protected static ProfileData LoadUserProfileLocaly(){
		// Starting from a fresh ProfileData means a missing, empty or unparsable preference map
		// still yields a default profile rather than null.
		userProfileData = new ProfileData();
		Map<String, ?> props = sharedPrefrences
				.getMapValueFromSharedPref(LiRequestConst.getUserProfilePrefs());
		if (props != null && !props.isEmpty()) {
			try {
				userProfileData = new ProfileData(new LiJSONObject(props));
			} catch (LiJSONException e) {
							} 
		}
		return userProfileData;
	}

	/**
	 * Requests profile settings synchronously. Failures are logged at debug level only, and the
	 * failure callback does nothing.
	 */
	static void GetProfileSettings() {
		LiObjRequest req = new LiObjRequest();
		req.setClassName("ProfileSettings");
		req.setAction(LiRequestConst.RequestAction.GET_PROFILE_SETTING);
		req.setCallback(new LiInitializerCallbacks.GetProfileCallBack() {

			@Override
			public void onFailure(LiErrorHandler exception) {
				
			}

			@Override
			public void onComplete() {
				LiLogger.LogDebug(TAG, "Profile setting updateds successfully");

			}
		});
		try {
			req.startSync();
		} catch (LiErrorHandler e) {
			LiLogger.LogDebug(TAG, e.getMessage());
		}

	}
	
	protected static void getProfileData(LiInitializerCallbacks.GetProfileCallBack callback) {
		// The callback argument is ignored; the work is always done by the synchronous overload.
		getProfileData();

	}
	
	 
	protected static void getProfileData() {
		LiObjRequest req = new LiObjRequest();
		req.setClassName("ProfileData");
		req.setAction(LiRequestConst.RequestAction.GET_PROFILE_DATA);
		LiQuery query = new LiQuery();
		// The query is filtered by the current user id, so currentUser.UserID must be set first.
		LiFilters filter = LiFilters.getFilterForProfileRequest(currentUser.UserID);
		query.setFilter(filter);
		req.setQueryToRequest(query);
					
		try {
			// A failure can come back inside the response or be thrown. Both cases are logged and
			// neither is rethrown.
			LiErrorHandler failure = req.startSync().exception;
			if (failure != null)
				LiLogger.LogError(TAG, "Profile data not updated: " + failure.getMessage());
		} catch (LiErrorHandler e) {
			LiLogger.LogError(TAG, "Profile data not updated: " + e.getMessage());
		}	
		
	}
	
	 
	
	/**
	 * Save new C2DM ID
	 * 
	 * @param id
	 *            New C2DM id
	 */
	protected static void SetC2DMID(String id) {
		// Updates memory only; SaveRegistrationIdAndSend persists the id before calling this.
		C2DM_ID = id;
	}

	/**
	 * allows setting new C2DM ID updates it & sends new ID to server as
	 * necessary <br>
	 * 
	 * @param registrationId
	 *            new C2DM ID that send for register
	 */
	protected static void SaveRegistrationIdAndSend(
			final String registrationId) {
		// The order matters: persist the token, set it in memory, then send a synchronous device
		// update. RegisterDevice reads C2DM_ID, so it must already hold the new id.
		Runnable GCMthread = new Runnable() {
			@Override
			public void run() {
				sharedPrefrences
						.putStringValueToSharedPref(LiRequestConst.getDeviceToken(), registrationId);
				SetC2DMID(registrationId);
				try {
					RegisterDevice(false, false);
				} catch (LiErrorHandler e) {
					e.printStackTrace();
				}
			}

		};
		new Thread(GCMthread).start();

	}

	protected static void UpdatedUsersLocation(Location location,
			LiLocationCallback callBack) throws LiErrorHandler {
		LiLogger.LogInfo(TAG + " GEO", "Start Automatic Update");
		// Register to DB Position geo provider
		LiObjRequest request = new LiObjRequest();
		request.setClassName("User");
		request.setAction(LiRequestConst.RequestAction.UPDATE_POSITION);
		request.setLocation(location);
		request.setCallback(callBack);		
		// Coordinates are narrowed from double to float, and LiLocation takes longitude first,
		// then latitude.
		request.addParametersArrayValue(UserData.LiFieldUser.UserLocation, new LiLocation((float)location.getLongitude(),(float)location.getLatitude()));
		
		// The location is written to the current user's record asynchronously; the result goes to
		// callBack.
		request.setRecordID(currentUser.UserID);
		request.startASync();

	}

	protected boolean isRegisteredToGCM() {

		// Only checks the in-memory id; an id stored in preferences but not yet loaded counts as
		// not registered.
		if (C2DM_ID == null || C2DM_ID.isEmpty())
			return false;

		return true;
	}

	/**
	 * call to delete all cached files of the application
	 * **/
	protected boolean deleteAllCachedFiles() {
		// Requires cont. Only direct children of the application-id folder are deleted.
		File dir = new File(cont.getApplicationContext().getFilesDir() + "/"
				+ LiConfig.getApplicationId());
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		// The result is false when the folder is missing or still holds entries that could not be
		// deleted.
		return dir.delete();

	}


	protected static int DeleteOldPromotion() {
			
			// Passes through the writer's result; datasourceWriter must already be set.
			return  datasourceWriter.deleteOldPromotion();
		}
	
}
