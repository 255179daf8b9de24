/*
 * Wraps one field-value pair in a JSON object; a JSON error becomes an unchecked
 * IllegalArgumentException, so building a filter needs no catch. The profile filter matches
 * ProfileDataUser to a user id.
 */
package renbedor.LiCore.communication;

import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/** objects whose field holds the value */
public class LiFilters {

	final LiJSONObject filter = new LiJSONObject();

	public LiFilters(String field, Object value) {
		try {
			filter.put(field, value);
		} catch (LiJSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static LiFilters getFilterForProfileRequest(String userId) {
		return new LiFilters("ProfileDataUser", userId);
	}
}
