/*
 * A JSON array whose nested objects and arrays are LiJSON types and whose failing getters throw
 * LiJSONException.
 */
package renbedor.LiJson;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LiJSONArray extends JSONArray {

	public LiJSONArray() {
		super();
	}

	public LiJSONArray(Collection<?> values) {
		super(values);
	}

	public LiJSONArray(String json) throws LiJSONException {
		super();
		// Parses with org.json, then copies each element through wrap, so nested values become
		// LiJSONObject or LiJSONArray.
		JSONArray parsed = LiJSONException.li(() -> new JSONArray(json));
		for (int i = 0; i < parsed.length(); i++)
			put(LiJSONException.wrap(parsed.opt(i)));
	}

	public List<Object> getList() {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < length(); i++)
			list.add(opt(i));
		return list;
	}

	@Override
	public double getDouble(int index) throws LiJSONException {
		return LiJSONException.li(() -> super.getDouble(index));
	}

	@Override
	public LiJSONObject getJSONObject(int index) throws LiJSONException {
		// The cast holds because wrap converts a plain JSONObject, and that conversion makes a
		// copy.
		return (LiJSONObject) LiJSONException.li(() -> LiJSONException.wrap(super.getJSONObject(index)));
	}
}
