/*
 * Each instance describes one call to the back end: setters fill the action, class, record,
 * params, query, queued actions and file, and startSync or startASync runs makeConnection.
 * makeConnection posts the JSON body, reads the answer into an LiObjResponse, applies the action's
 * local effects in handleAnswer, then tells the request's callback or, for device registration,
 * registerCallBack. requestID ties the action rows BuildWriteRequest locks to this request, and a
 * failed call releases them.
 */
package renbedor.LiCore.communication;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.Renbedor;
import renbedor.LiCore.promotion.sessions.ProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.RenbedorManager.LiConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/** one request to the back end: POST server/ACTION with a JSON body, answered by JSON */
public class LiObjRequest extends LiCoreManager {

	/**
	 * Adds no methods; it only types the start callback passed to Renbedor.initializeRenbedor.
	 */
	public interface LiCallbackInitialize extends LiCallback {
	}

	private static final String TAG = LiObjRequest.class.getSimpleName();
	/**
	 * Shared by all requests; told when a RETURN_TO_ONTLINE answer refuses a queued action.
	 */
	private static LiCallback.LiCallbackConflict conflictCallback;

	/**
	 * Random per instance; sent as requestId, used to lock unsent action rows and, on failure, to
	 * release them.
	 */
	public String requestID = UUID.randomUUID().toString();
	private LiRequestConst.RequestAction action;
	private String className, recordID, filePath, fileFieldName;
	private LiJSONObject file;
	private Location location;
	private LiCallback callback;
	private LiQuery query;
	private LiJSONObject params = new LiJSONObject();
	private LiJSONArray actions;

	public static String getDeviceName() { return "DeviceName"; }
	public static String getDeviceUdid() { return "DeviceUdid"; }
	public static String getDeviceSendPush() { return "DeviceSendPush"; }
	public static String getDeviceSystemVersion() { return "DeviceSystemVersion"; }
	public static String getDevicePlatform() { return "DevicePlatform"; }
	public static String getDeviceSdkVersion() { return "DeviceSdkVersion"; }
	public static String getDeviceFrameworkVersion() { return "DeviceFrameworkVersion"; }
	public static String getDeviceLanguage() { return "DeviceLanguage"; }
	public static String getDeviceToken() { return LiRequestConst.getDeviceToken(); }
	public static String getDatetag() { return "$date"; }

	public static void setConflictCallback(LiCallback.LiCallbackConflict callback) {
		conflictCallback = callback;
	}

	public void setAction(LiRequestConst.RequestAction action) { this.action = action; }
	public void setClassName(String className) { this.className = className; }
	public void setRecordID(String recordID) { this.recordID = recordID; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public void setFileFieldName(String fileFieldName) { this.fileFieldName = fileFieldName; }
	public void setLocation(Location location) { this.location = location; }
	public void setCallback(LiCallback callback) { this.callback = callback; }
	public void setQueryToRequest(LiQuery query) { this.query = query; }
	/**
	 * Replaces the whole params object, so pairs added earlier with addParametersArrayValue are
	 * lost; call it first.
	 */
	public void setParametersArrayValue(LiJSONObject params) { this.params = params; }
	public void setRequestValues(LiJSONArray actions) { this.actions = actions; }

	/**
	 * The key's toString becomes the JSON key; a failing put is logged and skipped, never thrown.
	 */
	public void addParametersArrayValue(Object key, Object value) {
		try {
			params.put(key.toString(), value);
		} catch (LiJSONException e) {
			LiLogger.LogError(TAG, e.getMessage());
		}
	}

	/** the unsent actions, locked for this request; those that fail their check are deleted */
	public LiJSONArray BuildWriteRequest() throws LiJSONException {
		// The flag is true when a class name is set, limiting the rows to that class; with none,
		// unsent actions of every class are read.
		Cursor c = datasourceReader.getUnSentAction(requestID, className != null, className);
		LiJSONArray list = new LiJSONArray();
		List<String> failed = new ArrayList<String>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			String id = c.getString(c.getColumnIndex(LiCoreDBBuilder.COL_ACTION_ID));
			// Rows failing validateCursor are not sent; their ids are deleted only after the
			// cursor closes.
			if (!datasourceReader.validateCursor(c)) {
				failed.add(id);
				continue;
			}
			// Stored params are text parsed back into an object; text that is not JSON throws
			// LiJSONException out of the method.
			list.put(new LiJSONObject().put("actionId", id)
					.put("kind", c.getInt(c.getColumnIndex(LiCoreDBBuilder.COL_KIND)))
					.put("className", c.getString(c.getColumnIndex(LiCoreDBBuilder.COL_CLASS_NAME)))
					.put("localId", c.getString(c.getColumnIndex(LiCoreDBBuilder.COL_LOCAL_ID)))
					.put("params", new LiJSONObject(c.getString(c.getColumnIndex(LiCoreDBBuilder.COL_PARAMS_ARRAY)))));
		}
		c.close();
		if (!failed.isEmpty())
			datasourceWriter.deleteFromAction(failed.toArray(new String[failed.size()]));
		return list;
	}

	/** reads the file at the request's path into the request: its field, name and bytes (base64) */
	public static void HandleUploadFile(LiObjRequest req) throws LiErrorHandler {
		try {
			// The whole file is read into memory; a path a/b/pic.png gives the name pic.png, and
			// post sends the object as file.
			req.file = new LiJSONObject().put("field", req.fileFieldName).put("name", Paths.get(req.filePath).getFileName().toString())
					.put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(req.filePath))));
		} catch (IOException | LiJSONException e) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.REQUEST_FAILED, "Can't read " + req.filePath, e);
		}
	}

	/** GET_OBJECTS: the objects of a class, by record id or filter; null when the request failed */
	public static LiJSONArray getObjects(String className, String recordID, LiFilters filter) throws LiErrorHandler {
		LiObjRequest req = new LiObjRequest();
		req.setAction(LiRequestConst.RequestAction.GET_OBJECTS);
		req.setClassName(className);
		req.setRecordID(recordID);
		// A filter travels inside a new LiQuery; without one the body has no query key.
		if (filter != null) {
			req.query = new LiQuery();
			req.query.setFilter(filter);
		}
		LiRequestConst.LiObjResponse resp = req.startSync();
		// Any failure, including no connection, gives null, while a successful answer without
		// results gives an empty array.
		return resp.exception == null ? resp.results : null;
	}

	/** the User from the back end into tbl_User and currentUser; from tbl_User when that fails */
	public static void loadCurrentUser(String id) {
		try {
			// Fetch failures are only logged; the local read below runs either way, so currentUser
			// takes the stored row whenever one matches.
			LiJSONArray users = getObjects("User", id, null);
			if (users != null && users.length() > 0)
				datasourceWriter.updateIfExist("User", id, users.getJSONObject(0), null);
		} catch (LiErrorHandler | LiJSONException e) {
			LiLogger.LogWarning(TAG, "User loaded locally: " + e.getMessage());
		}
		Cursor c = datasourceReader.rawQuery("User", "UserID=?", new String[] { id });
		if (c.moveToFirst())
			LiCoreDBBuilder.fill(currentUser, c);
		c.close();
	}

	/**
	 * Blocks the calling thread for the whole exchange, up to 5 s to connect plus 20 s to read.
	 */
	public LiRequestConst.LiObjResponse startSync() throws LiErrorHandler {
		return makeConnection();
	}

	/**
	 * Each call starts a new thread and drops the response, so results reach the caller only
	 * through the callback.
	 */
	public void startASync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					makeConnection();
				} catch (LiErrorHandler e) {
					LiLogger.LogError(TAG, e.getMessage());
				}
			}
		}).start();
	}

	/** sends the request, handles the answer and tells the callback */
	public LiRequestConst.LiObjResponse makeConnection() throws LiErrorHandler {
		LiRequestConst.LiObjResponse resp = new LiRequestConst.LiObjResponse();
		try {
			LiJSONObject answer = post();
			// Fields are read before the code check, so a refused answer still fills time, id,
			// data and results; results default to an empty array so handleAnswer loops need no
			// null check.
			resp.time = answer.optLong("time");
			resp.newObjID = answer.has("id") ? answer.getString("id") : null;
			resp.data = answer.has("data") ? answer.getJSONObject("data") : null;
			resp.results = answer.has("results") ? answer.getJSONArray("results") : new LiJSONArray();
			// A missing code throws LiJSONException and counts as COMMUNICATION_ERROR; a non-zero
			// code maps through byCode, so 3 gives ACTION_REFUSED and 7 gives REQUEST_FAILED.
			int code = answer.getInt("code");
			if (code != 0)
				throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.byCode(code), answer.optString("message"), null);
			// Local effects run before success is recorded, so an error inside handleAnswer fails
			// the request.
			handleAnswer(resp);
			resp.LiRespType = LiErrorHandler.RenbedorResponse.RESPONSE_SUCCESSFUL;
		} catch (LiErrorHandler e) {
			resp.LiRespType = e.response;
			resp.exception = e;
		} catch (IOException | LiJSONException e) {
			resp.exception = new LiErrorHandler(LiErrorHandler.RenbedorResponse.COMMUNICATION_ERROR, String.valueOf(e), e);
		}
		boolean ok = resp.exception == null;
		// Releasing the rows locked under requestID lets a later write request pick them up again.
		if (!ok)
			datasourceWriter.resetRequestID(requestID, LiCoreDBBuilder.TABLE_ACTION);
		// A callback on the request wins; registerCallBack hears only REGISTER_DEVICE and
		// UPDATE_DEVICE requests without one, and other requests without a callback tell no one.
		if (callback != null) {
			if (ok)
				callback.onComplete();
			else
				callback.onFailure(resp.exception);
		} else if (action == LiRequestConst.RequestAction.REGISTER_DEVICE
				|| action == LiRequestConst.RequestAction.UPDATE_DEVICE) {
			if (ok)
				registerCallBack.onSuccessfullResponse(resp);
			else
				registerCallBack.onFailureResponse(resp);
		}
		return resp;
	}

	private LiJSONObject post() throws IOException, LiJSONException {
		LiJSONObject body = new LiJSONObject().put("appId", LiConfig.getApplicationId())
				.put("udid", Renbedor.getDeviceUID()).put("userId", currentUser.UserID).put("requestId", requestID)
				.put("className", className).put("recordId", recordID).put("actions", actions).put("file", file);
		if (params.length() > 0)
			body.put("params", params);
		if (query != null)
			body.put("query", query.toJSON());
		// The action name is the path, so GET_OBJECTS posts to the configured server followed by
		// /GET_OBJECTS; a null server gives a malformed URL, which is an IOException.
		HttpURLConnection con = (HttpURLConnection) new URL(LiConfig.getServer() + "/" + action.name()).openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(20000);
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		OutputStream out = con.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// getInputStream throws IOException on an HTTP error status, so such answers are never
		// parsed.
		InputStream in = con.getInputStream();
		String text = new String(in.readAllBytes(), "UTF-8");
		in.close();
		con.disconnect();
		return new LiJSONObject(text);
	}

	private void handleAnswer(LiRequestConst.LiObjResponse resp) throws LiJSONException, LiErrorHandler {
		switch (action) {
		case REGISTER_DEVICE:
			// The new user id is the answer's id, null when it has none.
			currentUser.UserID = resp.newObjID;
			break;
		case GET_PROFILE_SETTING:
			for (int i = 0; i < resp.results.length(); i++) {
				LiJSONObject row = resp.results.getJSONObject(i);
				datasourceWriter.updateIfExist(LiCoreDBBuilder.TABLE_PROFILE_SETTING,
						row.getString(LiCoreDBBuilder.TABLE_PROFILE_SETTING + "ID"), row, null);
			}
			break;
		case GET_PROFILE_DATA:
			// Only the first row is used and an empty result keeps the earlier profile; the spent
			// and usage profile rows are then updated.
			if (resp.results.length() > 0) {
				userProfileData = new ProfileData(resp.results.getJSONObject(0));
				datasourceWriter.updateProfile(LiCoreDBmanager.ProfileType.PROFILE_SPENT);
				datasourceWriter.updateProfile(LiCoreDBmanager.ProfileType.PROFILE_USAGE);
			}
			break;
		case RETURN_TO_ONTLINE:
			for (int i = 0; i < resp.results.length(); i++) {
				LiJSONObject r = resp.results.getJSONObject(i);
				// An accepted action is deleted and its item updated with the answer's time and
				// the server's id.
				if (!r.has("refused")) {
					datasourceWriter.deleteActionAndUpdateItem(r.getLong("actionId"), resp.time, r.optString("id"));
					continue;
				}
				// A refused action is deleted too; the returned row gives the conflict callback
				// its class, local id and stored params, and an empty row calls nothing.
				LiJSONObject refused = datasourceWriter.deleteActionAndUpdateItem(r.getLong("actionId"), resp.time, null, true);
				if (conflictCallback != null && refused.length() > 0)
					conflictCallback.onConflict(refused.getString(LiCoreDBBuilder.COL_CLASS_NAME),
							refused.getString(LiCoreDBBuilder.COL_LOCAL_ID),
							new LiJSONObject(refused.getString(LiCoreDBBuilder.COL_PARAMS_ARRAY)), r.getString("refused"));
			}
			break;
		case UPLOAD_FILE:
			ContentValues field = new ContentValues();
			// The url goes into the file field of the record's row, found by class name plus ID:
			// class VirtualGood and record 42 update VirtualGood where VirtualGoodID is 42;
			// ACTION_GET rows of this request, class and record are then deleted.
			field.put(fileFieldName, resp.data.getString("url"));
			datasourceWriter.update(className, field, className + "ID=?", new String[] { recordID });
			datasourceWriter.delete(LiCoreDBBuilder.TABLE_ACTION, LiCoreDBBuilder.COL_REQUEST_ID + "=? AND "
					+ LiCoreDBBuilder.COL_KIND + "=" + LiCoreDBmanager.ACTION_GET + " AND " + LiCoreDBBuilder.COL_CLASS_NAME
					+ "=? AND " + LiCoreDBBuilder.COL_LOCAL_ID + "=?", new String[] { requestID, className, recordID });
			break;
		default:
			break;
		}
	}
}
