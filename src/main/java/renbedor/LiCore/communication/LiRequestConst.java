/*
 * Holds the request constants: the named back-end actions, the response record that a request
 * fills in, and fixed key strings.
 */
package renbedor.LiCore.communication;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONObject;

public class LiRequestConst {

	/** each action is sent as POST server/NAME */
	public enum RequestAction {
		REGISTER_DEVICE, UPDATE_DEVICE, UPDATE_POSITION, RETURN_TO_ONTLINE, UPLOAD_FILE, GET_PROFILE_SETTING,
		GET_PROFILE_DATA, UPDATE_VIRTUAL_GOOD_DATA, GET_OBJECTS, SEND_ANALYTICS, REPORT_MONEY_ACTION,
		APPSTORE_PURCHASE
	}

	/** the outcome of one request and the back end's answer */
	public static class LiObjResponse {
		/**
		 * Starts as COMMUNICATION_ERROR, so a response that is never filled in reads as a failure.
		 */
		public LiErrorHandler.RenbedorResponse LiRespType = LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR;
		public String newObjID;
		public LiErrorHandler exception;
		public long time;
		public LiJSONObject data;
		public LiJSONArray results;
	}

	/**
	 * These getters return fixed key names, and each call gives the same string.
	 */
	public static String getDeviceToken() {
		return "DeviceToken";
	}

	public static String getSpDeviceDidRegistered() {
		return "DeviceDidRegistered";
	}

	public static String getSpRenbedorUserId() {
		return "RenbedorUserId";
	}

	public static String getUserProfilePrefs() {
		return "RenbedorUserProfile";
	}

	/**
	 * Despite its name, this returns a key string, not a boolean.
	 */
	public static String isNotFirstRegistration() {
		return "NotFirstRegistration";
	}
}
