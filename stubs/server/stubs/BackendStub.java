// STAND-IN for the SDK's back end (its server is not to be had here): a small HTTP server on the address
// that renbedor.properties gives, answering each request action from an in-memory store seeded from
// seed.json. Objects are flat JSON keyed by their local column names.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public class BackendStub implements HttpHandler {

	private static HttpServer server;
	private static String address;
	private static final Map<String, List<JSONObject>> store = new HashMap<String, List<JSONObject>>();
	public static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private static long nextId;

	/** a fresh store from the seed, served at renbedor.properties' server */
	public static synchronized void start() throws IOException, JSONException {
		store.clear();
		files.clear();
		JSONObject seed = new JSONObject(read(BackendStub.class.getClassLoader().getResourceAsStream("seed.json")));
		for (Iterator<String> it = seed.keys(); it.hasNext();) {
			String className = it.next();
			for (int i = 0; i < seed.getJSONArray(className).length(); i++)
				objects(className).add(seed.getJSONArray(className).getJSONObject(i));
		}
		if (server != null)
			return;
		Properties props = new Properties();
		props.load(BackendStub.class.getClassLoader().getResourceAsStream("renbedor.properties"));
		address = props.getProperty("server");
		URI uri = URI.create(address);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext("/", new BackendStub());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	public static synchronized List<JSONObject> objects(String className) {
		if (!store.containsKey(className))
			store.put(className, new ArrayList<JSONObject>());
		return store.get(className);
	}

	public static synchronized JSONObject find(String className, String field, Object value) {
		for (JSONObject o : objects(className))
			if (String.valueOf(value).equals(o.optString(field)))
				return o;
		return null;
	}

	private static String read(InputStream in) throws IOException {
		String text = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return text;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			answer.put("code", 0).put("time", System.currentTimeMillis());
			JSONObject req = new JSONObject(read(exchange.getRequestBody()));
			synchronized (BackendStub.class) {
				answer(exchange.getRequestURI().getPath().substring(1), req, answer);
			}
		} catch (Exception e) {
			try {
				answer.put("code", e instanceof Refused ? 3 : 1).put("message", e.getMessage());
			} catch (JSONException never) {
			}
		}
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static class Refused extends Exception {
		Refused(String message) {
			super(message);
		}
	}

	private static JSONObject must(JSONObject o, String what) throws Refused {
		if (o == null)
			throw new Refused("Unknown " + what);
		return o;
	}

	private static JSONObject stamp(JSONObject o) throws JSONException {
		return o.put("UT", new JSONObject().put("$date", System.currentTimeMillis()));
	}

	private static void add(JSONObject o, String field, double value) throws JSONException {
		o.put(field, o.optDouble(field, 0) + value);
	}

	/** adds one event's figures to a ProfileData's Count, Total, Avg and Max of the kind (Spend, Use) */
	private static void figures(JSONObject profile, String kind, double count, double total, double max) throws JSONException {
		String p = "ProfileData" + kind;
		add(profile, p + "Count", count);
		add(profile, p + "Total", total);
		profile.put(p + "Avg", profile.getDouble(p + "Total") / profile.getDouble(p + "Count"));
		profile.put(p + "Max", Math.max(profile.optDouble(p + "Max", 0), max));
	}

	/** sets each field of values, adding those under $inc */
	private static void apply(JSONObject o, JSONObject values) throws JSONException {
		for (Iterator<String> it = values.keys(); it.hasNext();) {
			String key = it.next();
			if (key.equals("$inc")) {
				JSONObject inc = values.getJSONObject(key);
				for (Iterator<String> f = inc.keys(); f.hasNext();) {
					String field = f.next();
					o.put(field, o.optLong(field) + inc.getLong(field));
				}
			} else if (!key.equals("_id") && !key.equals("RegularAction")) {
				o.put(key, values.get(key));
			}
		}
		stamp(o);
	}

	private void answer(String action, JSONObject req, JSONObject answer) throws Exception {
		String className = req.optString("className"), recordId = req.optString("recordId", null);
		JSONObject params = req.optJSONObject("params");
		JSONObject user = find("User", "UserID", req.optString("userId"));
		switch (action) {
		case "REGISTER_DEVICE": {
			String id = "u" + (++nextId);
			String name = params.optString("DeviceName");
			objects("User").add(stamp(new JSONObject(params.toString()).put("UserID", id)
					.put("UserName", name.isEmpty() ? "Guest " + id : name).put("UserIsRegistered", 0)
					.put("UserIsRegisteredFacebook", 0).put("UserMainCurrency", 0).put("UserSencondaryCurrency", 0)));
			objects("ProfileData").add(new JSONObject().put("ProfileDataID", "p" + id).put("ProfileDataUser", id));
			answer.put("id", id);
			break;
		}
		case "UPDATE_DEVICE": {
			JSONObject u = must(find("User", "UserID", params.optString("_id")), "user");
			if (params.has("DeviceToken"))
				u.put("DeviceToken", params.getString("DeviceToken"));
			answer.put("id", u.getString("UserID"));
			break;
		}
		case "UPDATE_POSITION":
			apply(must(find("User", "UserID", recordId), "user"), params);
			break;
		case "RETURN_TO_ONTLINE": {
			JSONArray actions = req.getJSONArray("actions"), results = new JSONArray();
			for (int i = 0; i < actions.length(); i++)
				results.put(write(actions.getJSONObject(i)));
			answer.put("results", results);
			break;
		}
		case "UPLOAD_FILE": {
			JSONObject o = must(find(className, className + "ID", recordId), className), file = req.getJSONObject("file");
			String name = className + "/" + recordId + "/" + file.getString("name");
			files.put(name, Base64.getDecoder().decode(file.getString("data")));
			apply(o, new JSONObject().put(file.getString("field"), address + "/files/" + name));
			answer.put("data", new JSONObject().put("url", address + "/files/" + name));
			break;
		}
		case "APPSTORE_PURCHASE": {
			JSONObject currency = must(find("VirtualCurrency", "VirtualCurrencyID", recordId), "currency");
			JSONArray orders = new JSONObject(params.getString("signedData")).getJSONArray("orders");
			boolean paid = false;
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				paid |= order.getInt("purchaseState") == 0
						&& order.getString("productId").equals(currency.getString("VirtualCurrencyAppStoreItem"))
						&& order.getString("developerPayload").equals(params.getString("developerPayload"));
			}
			if (!paid || !MarketStub.verify(params.getString("signedData"), params.getString("signature")))
				throw new Refused("Order not verified");
			String balance = currency.getInt("VirtualCurrencyKind") == 1 ? "UserMainCurrency" : "UserSencondaryCurrency";
			apply(must(user, "user"), new JSONObject().put("$inc",
					new JSONObject().put(balance, currency.getInt("VirtualCurrencyValue"))));
			break;
		}
		case "REPORT_MONEY_ACTION":
			figures(must(find("ProfileData", "ProfileDataUser", req.optString("userId")), "profile"), "Spend", 1,
					params.getDouble("Amount"), params.getDouble("Amount"));
			break;
		case "SEND_ANALYTICS":
			figures(must(find("ProfileData", "ProfileDataUser", req.optString("userId")), "profile"), "Use",
					params.getDouble("SessionCount"), params.getDouble("SessionSeconds"), params.getDouble("SessionLongest"));
			break;
		default: { // GET_OBJECTS, GET_PROFILE_SETTING, GET_PROFILE_DATA
			JSONObject filter = req.has("query") ? req.getJSONObject("query").getJSONObject("filter") : new JSONObject();
			JSONArray results = new JSONArray();
			for (JSONObject o : objects(className)) {
				boolean match = recordId == null || recordId.equals(o.optString(className + "ID"));
				for (Iterator<String> it = filter.keys(); it.hasNext();) {
					String field = it.next();
					match &= filter.getString(field).equals(o.optString(field));
				}
				if (match)
					results.put(o);
			}
			answer.put("results", results);
		}
		}
	}

	/** one queued action: 1 add (a new id for temp_ ids), 2 update, 3 delete; unknown ids are refused */
	private JSONObject write(JSONObject action) throws JSONException {
		JSONObject result = new JSONObject().put("actionId", action.getString("actionId"));
		String className = action.getString("className"), localId = action.getString("localId");
		JSONObject params = action.getJSONObject("params");
		int kind = action.getInt("kind");
		JSONObject o = find(className, className + "ID", localId);
		if (kind == 1) {
			String id = localId.startsWith("temp_") ? className.charAt(0) + "" + (++nextId) : localId;
			objects(className).add(stamp(new JSONObject(params.toString()).put(className + "ID", id)));
			return result.put("id", id);
		}
		JSONObject owner = find("User", "UserID", params.optString("_id"));
		if (kind == 2 && className.equals("VirtualGood") && owner != null && o != null) {
			JSONObject row = find("Inventory", "InventoryKey", owner.getString("UserID") + "/" + localId);
			if (row == null)
				objects("Inventory").add(row = new JSONObject().put("InventoryKey", owner.getString("UserID") + "/" + localId)
						.put("InventoryUser", owner.getString("UserID")).put("InventoryVirtualGood", localId));
			row.put("InventoryQuantity", row.optInt("InventoryQuantity")
					+ params.getJSONObject("$inc").getInt("VirtualGoodUserInventory"));
			return result.put("id", localId);
		}
		if (o == null)
			return result.put("refused", "Unknown " + className + " " + localId);
		if (kind == 3)
			objects(className).remove(o);
		else
			apply(o, params);
		return result.put("id", localId);
	}
}
