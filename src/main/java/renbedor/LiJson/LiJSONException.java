/*
 * Turns org.json failures into LiJSONException and converts plain org.json values into their
 * LiJSON counterparts.
 */
package renbedor.LiJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiJSONException extends JSONException {

	public LiJSONException(String message) {
		super(message);
	}

	/**
	 * Lets a lambda throw the checked JSONException.
	 */
	interface Op<T> {
		T run() throws JSONException;
	}

	/** runs an org.json call, reporting its failure as a LiJSONException */
	static <T> T li(Op<T> op) throws LiJSONException {
		try {
			return op.run();
		} catch (LiJSONException e) {
			// A LiJSONException passes through unchanged, without being wrapped again.
			throw e;
		} catch (JSONException e) {
			// Other JSONExceptions keep only their message.
			throw new LiJSONException(e.getMessage());
		}
	}

	/** nested org.json values become LiJSON values */
	static Object wrap(Object value) throws LiJSONException {
		// Converts by serializing to text and parsing again, which recurses through nested values;
		// other values come back as given.
		if (value instanceof JSONObject && !(value instanceof LiJSONObject))
			return new LiJSONObject(value.toString());
		if (value instanceof JSONArray && !(value instanceof LiJSONArray))
			return new LiJSONArray(value.toString());
		return value;
	}
}
