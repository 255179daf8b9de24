/*
 * A JSON object that keeps nested values as LiJSON types and reports every failed put and typed
 * get as LiJSONException by going through LiJSONException.li. put returns this, so calls can be
 * chained.
 */
package renbedor.LiJson;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class LiJSONObject extends JSONObject {

	public LiJSONObject() {
		super();
	}

	public LiJSONObject(Map<String, ?> map) throws LiJSONException {
		super(map);
	}

	/**
	 * Nested values go through wrap, so {"a":{"b":[1]}} stores a LiJSONObject under a, and its b
	 * is a LiJSONArray.
	 */
	public LiJSONObject(String json) throws LiJSONException {
		super();
		JSONObject parsed = LiJSONException.li(() -> new JSONObject(json));
		for (Iterator<String> it = parsed.keys(); it.hasNext();) {
			String key = it.next();
			put(key, LiJSONException.wrap(parsed.opt(key)));
		}
	}

	public static String[] getNames(LiJSONObject jObj) {
		ArrayList<String> names = new ArrayList<String>();
		for (Iterator<String> it = jObj.keys(); it.hasNext();)
			names.add(it.next());
		return names.toArray(new String[names.size()]);
	}

	@Override
	public LiJSONArray names() {
		// Built from getNames in keys() order, so an empty object gives an empty LiJSONArray.
		return new LiJSONArray(java.util.Arrays.asList(getNames(this)));
	}

	@Override
	public LiJSONObject put(String name, Object value) throws LiJSONException {
		// Errors from org.json's put come back as LiJSONException.
		LiJSONException.li(() -> super.put(name, value));
		return this;
	}

	@Override
	public LiJSONObject put(String name, boolean value) throws LiJSONException {
		// The primitive puts box their value and call put(String, Object), so every put is handled
		// the same way.
		return put(name, (Object) value);
	}

	@Override
	public LiJSONObject put(String name, int value) throws LiJSONException {
		return put(name, (Object) value);
	}

	@Override
	public LiJSONObject put(String name, long value) throws LiJSONException {
		return put(name, (Object) value);
	}

	@Override
	public LiJSONObject put(String name, double value) throws LiJSONException {
		return put(name, (Object) value);
	}

	@Override
	public Object get(String name) throws LiJSONException {
		return LiJSONException.li(() -> super.get(name));
	}

	/** the value as text, as a local column takes it */
	public String getObject(String name) throws LiJSONException {
		// Example: 5 becomes "5" and JSON null becomes "null"; a missing name throws
		// LiJSONException.
		return String.valueOf(get(name));
	}

	@Override
	public String getString(String name) throws LiJSONException {
		return LiJSONException.li(() -> super.getString(name));
	}

	@Override
	public int getInt(String name) throws LiJSONException {
		return LiJSONException.li(() -> super.getInt(name));
	}

	@Override
	public long getLong(String name) throws LiJSONException {
		return LiJSONException.li(() -> super.getLong(name));
	}

	@Override
	public double getDouble(String name) throws LiJSONException {
		return LiJSONException.li(() -> super.getDouble(name));
	}

	@Override
	public boolean getBoolean(String name) throws LiJSONException {
		return LiJSONException.li(() -> super.getBoolean(name));
	}

	@Override
	public LiJSONObject getJSONObject(String name) throws LiJSONException {
		// wrap copies a plain stored JSONObject, so edits to the returned object do not reach the
		// stored one; a value that is already a LiJSONObject is returned as is.
		return (LiJSONObject) LiJSONException.li(() -> LiJSONException.wrap(super.getJSONObject(name)));
	}

	@Override
	public LiJSONArray getJSONArray(String name) throws LiJSONException {
		return (LiJSONArray) LiJSONException.li(() -> LiJSONException.wrap(super.getJSONArray(name)));
	}
}
