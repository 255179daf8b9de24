/*
 * Public static facade for app code. It forwards calls to LiCore, LiGeoManager, LiPushManager, IAP
 * and LiFBmanager. initializeRenbedor stores the caller's callback before starting core
 * initialization, so a later registration failure can reach it. The spend and usage profiles are
 * read by position from userProfileData, which must already be loaded. Each location method
 * quietly does nothing when no LiGeoManager instance exists. The lifecycle methods are meant to be
 * called from the matching activity callbacks.
 */
package renbedor.LiCore;

import android.content.Context;
import android.content.Intent;

import renbedor.LiCore.Push.LiPushManager;
import renbedor.LiCore.communication.LiCallback;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.kit.FaceBook.LiFBmanager;
import renbedor.kit.IAP.IAP;

import com.renbedor.RenbedorManager.LiConfig;
import com.renbedor.User.User;

public final class Renbedor extends LiCoreManager{

	/**
	 * The declaration order is the mapping. getUserSpendProfile indexes values() by the stored
	 * integer, so 0 means None and 4 means Rockefeller. Reordering changes the mapping, and a
	 * number outside 0 to 4 throws ArrayIndexOutOfBoundsException.
	 */
	public enum SpendProfile {
		None,
		Zombie,
		Tourist,
		TaxPayer,
		Rockefeller }
	
	/**
	 * Mapped by position from ProfileDataUseProfile in the same way, so 3 means Serganet and the
	 * valid range is 0 to 4.
	 */
	public enum UsageProfile { 
		None,
		Hippie,
		Private,
		Serganet,
		General }
	
	/** Returns the user spend profile<br/>
	 * UserSpendProfile is definded by user activity inside the application<br/>
	 * provide whether user is Rockefeller client or Tourist <br/>
	 * Can be use to better gain client activity & engagement<br/>
	 * 
	 */
	public static SpendProfile getUserSpendProfile()
	{
		// Throws if userProfileData has not been set yet.
		return SpendProfile.values()[userProfileData.ProfileDataSpendProfile];
	}
	
	/**<big>Returns the user usage behavior Profile</big><br/>
	 * <br/>
	 * UserUsageProfile is considered as user openssness<br/>
	 * provide whether user is Serganet or Private user <br/>
	 * Can be use to better gain client activity & engagement<br/> 
	 */ 
	public static UsageProfile getUserUsageProfile()
	{
		return UsageProfile.values()[userProfileData.ProfileDataUseProfile];
	}
	
	public static String getDeviceUID()
	{
		return LiCore.deviceUID;
	}
	
	public static void registerActionObserver(LiCallback.LiCallbackConflict callBack)
	{
		// The conflict callback is stored statically, so a later registration replaces the earlier
		// observer.
		LiObjRequest.setConflictCallback(callBack);
	}
	
	/**
	 * Methods returns the applicationID provided by the managament service<br>
	 */
	public static String getApplicationID()
	{
		return LiConfig.getApplicationId();
	}
	
	/**
	 * Sets a Callback method to notify user finished initialization<br>
	 * @param Callback callback to Initialization
	 */
	private static void setFinishedInitializeCallBack(LiObjRequest.LiCallbackInitialize Callback) {
		LiCore.LiInitCallBack = Callback;		
	}

	/**
	 * Methods returns the current user<br>
	 */
	public static User getCurrentUser()
	{
		
			// Triggers loadCurrentUser with the current id, then returns the shared currentUser
			// object rather than a copy.
			LiObjRequest.loadCurrentUser(Renbedor.getRenbedorUserID());
		return currentUser;
	}
	
	/**
	 * Returns the current user Renbedor ID <br>
	 */
	
	public static String getRenbedorUserID()
	{
		return String.valueOf(LiCore.currentUser.UserID);
	}

	public static String getRenbedorUserName()
	{
		return LiCore.currentUser.UserName;
	}
	/**
	 * called during onCreate method of application<br>
	 * will return failure or success callback's on return from unique initialize request<br>
	 * 
	 * @param UserContext  activity context for user support.<br>
	 * @param securedKey application Id given by developer.<br>
	 * @param callbackError  Operation callback to call in case of methods success or failure
	 * @throws LiErrorHandler 
	 */
	public static void initializeRenbedor(Context UserContext, String securedKey, LiObjRequest.LiCallbackInitialize callbackError) throws LiErrorHandler
	{	
		// The callback must be set before core initialization, because a registration failure
		// reports through it.
		setFinishedInitializeCallBack(callbackError);
		LiCore.initializeLiCore(UserContext, securedKey);
	}	
	
	

/**	LOCATION<br>
 * <br>
 * can be applied by developer to retrieve single physical location from user<br>
 * Also can be requested on regular bases for automatic update of user physical location<br>
 *
 * @param locationCallback 
 */
	public static void getLocation(LiLocationCallback locationCallback)
	{
		// Every location and GPS method below follows this pattern: fetch the singleton and skip
		// the call when it is null.
		LiGeoManager geoService = LiGeoManager.getInstance();
		if(geoService != null) {
			geoService.getSingleLocation(locationCallback);
		}
	}
/** LOCATION<br>
 * <br>
 * can be applied by developer to request for users automatic physical location update<br>
 * Also can be requested on regular bases for automatic update of user physical location<br>
 */
	public static void startAutomaticLocationUpdate()	{
		LiGeoManager geoService = LiGeoManager.getInstance();
		
		if(geoService != null) 
		{
			geoService.startAutomaticUpdates();
		}
	}
	/** LOCATION<br>
	 * <br>
	 * can be applied by developer to request for users automatic physical location update<br>
	 * and stop requesting user for physical location<br>
	 */
	public static void stopAutomaticLocationUpdate() 
	{	
		LiGeoManager geoService = LiGeoManager.getInstance();
		if(geoService != null) {
			geoService.stopAutomaticUpdates();
		}
	}
	/** LOCATION<br>
	 * <br>
	 * force location retrieval from user<br>
	 */
	public static void updateLocation() 
	{
		LiGeoManager geoService = LiGeoManager.getInstance();
		if(geoService != null) {
			geoService.updateSingleLocation();
		}
	}
	/** GPS<br>
	 * <br>
	 * enable user GPS  to retrieve location via <br>
	 * <br>don't forget to add permission for GPS in manifest file<br>
	 */
	public static void EnableGps()
	{
		LiGeoManager geoService = LiGeoManager.getInstance();
		if(geoService != null) 
		{
			geoService.setEnableGps();
		}
	}
	/** GPS<br>
	 * <br>
	 * enable user Internet to retrieve location  <br>
	 * <br>don't forget to add permission for NetworkState in manifest file<br>
	 */
	public static void EnableNetwork()
	{
		LiGeoManager geoService = LiGeoManager.getInstance();
		if(geoService != null) 
		{
			geoService.setEnableNetwork();
		}
	}
	/** GPS<br>
	 * <br>
	 * disable retrieving user location via GPS<br>
	 */
	public static void DisableGps()
	{
		LiGeoManager geoService = LiGeoManager.getInstance();
		if(geoService != null) {
			geoService.setDisableGps();
		}
	}
	/** INTERNET<br>
	 * <br>
	 * disable retrieving user location via network<br>
	 */
	public static void DisableNetwork()
	{
		LiGeoManager geoService = LiGeoManager.getInstance();
		if(geoService != null) {
			geoService.setDisableNetwork();
		}
	}
/** LOCATION<br>
 * <br>
 * can be applied by developer at any point of application to set the callback for location updates<br>
 */
	public static void setLocatoinCallback(LiLocationCallback locCallback)
	{
		LiGeoManager geoService = LiGeoManager.getInstance();
		if(geoService != null) 
		{
			geoService.setListener(locCallback);
		}
	}
/** LOCATION<br>
 * <br>
 * can be applied by developer at any point of application to change the minimal movement of user before new location callback is called.<br>
 * @param minDistance - new distance 
 */
	public static void setMinimumDistance(float minDistance)
	{
		LiGeoManager geoService = LiGeoManager.getInstance();
		if(geoService != null) {
			// The value is handed to the geo manager unchanged; no range is checked here.
			geoService.setmMinDistance(minDistance);
		}
	}
/** LOCATION<br>
 * <br>
 * can be applied by developer at any point of application to change the minimal time that must pass before new callblack is called<br>  
 * @param minTime - new minimal time  
 */
	public static void setMinimumTime(long minTime)
	{
		LiGeoManager geoService = LiGeoManager.getInstance();
		if(geoService != null) {
			geoService.setmMinTimeUpdate(minTime);
		}
	}
	public static boolean isInitialized() 
	{
		return LiCore.isInitialized;

	}
	/**
	 * PUSH<br>
	 * checks whether a GCM registration id is held
	 * @return <i>true</i> already registered to GCM</br><i>false</i> not registered to GCM
	 */
	public static boolean isRegisterToGCM()
	{
		 // isRegisteredToGCM is an instance method, so it is reached through the core instance. It
		 // only checks that a push id is held.
		 return LiCore.getLiCore().isRegisteredToGCM();	
	}
	
	/**
	 * PUSH<br>
	 * send registration request to GCM
	 */
	public static void registerToGCM()
	{
		// The GCM sender value comes from LiConfig.
		LiPushManager.RegisterToGCM(LiConfig.getGoogleGCM());
	}
	
	public static void unRegisterFromGCM()
	{
		LiPushManager.UnRegisterToGCM();
	}

	
	public static void unBindBillingService()
	{
		IAP.unBindBillingService();
	
	}
	
	public static void onPause()
	{	
		LiCore.onPause();
		
	}
	public static void onStop()
	{		
		LiCore.onStop();
		
	}

	public static void onResume(Context cont)
	{
		LiCore.onResume(cont);		
	}

	public static void onDestroy()
	{		
		LiCore.onDestroy();
		
	}
	public static void onStart(Context cont) 
	{
		LiCore.onStart(cont);
		
	}
	
	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Forwards activity results to the Facebook manager so its login flow can finish. Call
		// this from the activity's onActivityResult.
		LiFBmanager.onActivityResult(requestCode, resultCode, data);
	}
	public static boolean isCurrentUserRegistered() {
		// A user counts as registered when signed up either directly or through Facebook.
		return LiCore.currentUser.UserIsRegistered || LiCore.currentUser.UserIsRegisteredFacebook;
	}
	
}
